/*
 * Runs as a foreground service that turns one-shot speech recognition into futures. onStartCommand
 * either stops (STOP action, no microphone permission, or a failed foreground start) or posts an
 * ongoing notification, publishes itself in active and tells ReadyListeners it is ready. listen
 * can be called from any thread and posts begin to the main-thread handler. begin allows one
 * pending future at a time, starts the shared SpeechRecognizer and arms a 15-second timeout. The
 * future completes with the first transcript in onResults, or fails through onError, the timeout,
 * a start failure or onDestroy. onDestroy also clears active and notifies listeners.
 */
package uk.co.cyvovel.auto.voice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.cyvovel.auto.MainActivity;

/**
 * Foreground voice service, enabled from the phone while parked. It listens
 * for one question each time Ask is tapped, until Stop.
 */
public final class CarVoiceService extends Service implements RecognitionListener {
    /** Notified when parked voice becomes usable or stops being usable. */
    public interface ReadyListener {
        void onVoiceReady();

        void onVoiceUnavailable(String reason);
    }

    /**
     * Channel ID shared by the ready notification and the fallback one.
     */
    private static final String CHANNEL="car_voice";
    /** Set while the service runs in the foreground and can listen. */
    public static volatile CarVoiceService active;
    /**
     * A copy-on-write list lets listeners be added or removed from any thread while ready and
     * unavailable iterate a stable snapshot.
     */
    private static final List<ReadyListener> listeners=
            new CopyOnWriteArrayList<>();
    private final Handler main=new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    /**
     * Future of the question being listened for, or null when idle; it is only touched from
     * main-thread code.
     */
    private CompletableFuture<String> pending;
    /**
     * True only between a successful startForeground and onDestroy.
     */
    public static boolean armed(){return active!=null;}

    public static void addReadyListener(ReadyListener listener){
        if(listener!=null)listeners.add(listener);
    }
    public static void removeReadyListener(ReadyListener listener){
        listeners.remove(listener);
    }
    private static void ready(){for(ReadyListener listener:listeners)listener.onVoiceReady();}

    private static void unavailable(String reason){
        for(ReadyListener listener:listeners)listener.onVoiceUnavailable(reason);
    }

    /**
     * Asks for one spoken question. A call made while another question is
     * still pending is rejected.
     */
    public static CompletableFuture<String> listen(){
        // Reads the volatile field once, so the null check and the post use the same instance even
        // if onDestroy clears active in between.
        CarVoiceService service=active;
        if(service==null){
            // Returns an already failed future rather than throwing, so callers handle every
            // outcome through the future.
            CompletableFuture<String> future=new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException(
                    "While parked, open Pharoah Auto on your phone and enable Car voice."));
            return future;
        }
        CompletableFuture<String> future=new CompletableFuture<>();
        // The future is returned before begin runs; begin and the recognizer callbacks complete it
        // later.
        service.main.post(()->service.begin(future));
        return future;
    }

    @Override public void onCreate(){super.onCreate();}

    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // STOP arrives from the notification's Stop action.
        if(intent!=null&&"STOP".equals(intent.getAction())){
            stopSelf();
            return START_NOT_STICKY;
        }
        // Checked before the ready notification is promoted with the microphone service type.
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
            // Meet the foreground-start obligation with a plain notification,
            // then stop so no voice service appears to run without a microphone.
            satisfyForegroundWindow("Car voice needs microphone access",
                    "Allow the microphone in Pharoah Auto, then tap Enable Car voice.");
            unavailable("Microphone access is needed for Car voice.");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Creating a channel whose ID already exists does not add a second one, so repeating this
        // on each start is harmless.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL,"Car voice",NotificationManager.IMPORTANCE_LOW));
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct; FLAG_IMMUTABLE is
        // required on Android 12 and later.
        PendingIntent open=PendingIntent.getActivity(this,0,
                new Intent(this,MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop=PendingIntent.getService(this,1,
                new Intent(this,CarVoiceService.class).setAction("STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification notification=new Notification.Builder(this,CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Pharoah Auto voice ready")
                .setContentText("Listens only when you tap Ask. Tap Stop to turn off.")
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null,"Stop",stop).build())
                .build();
        try{
            // On API 30 and later the notification is promoted with the microphone type; older
            // releases use the untyped call.
            if(Build.VERSION.SDK_INT>=30){
                startForeground(51,notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }else startForeground(51,notification);
            // Set only after startForeground returns, so armed is never true for a service that
            // failed to enter the foreground.
            active=this;
            ready();
        }catch(RuntimeException privilegedStartUnavailable){
            satisfyForegroundWindow("Car voice could not start",
                    "Open Pharoah Auto and tap Enable Car voice.");
            unavailable("Could not start Car voice. Open the app again and tap Enable Car voice.");
            stopSelf();
        }
        // Not sticky, so the system does not recreate the service after killing it; voice has to
        // be enabled again from the phone.
        return START_NOT_STICKY;
    }

    /**
     * Posts a plain foreground notification with the same ID, so the
     * foreground-start obligation is met before the service stops.
     */
    private void satisfyForegroundWindow(String title,String text){
        // Failures are swallowed here; every caller calls stopSelf next.
        try{
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL,"Car voice",
                            NotificationManager.IMPORTANCE_LOW));
            PendingIntent open=PendingIntent.getActivity(this,0,
                    new Intent(this,MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            |PendingIntent.FLAG_IMMUTABLE);
            Notification fallback=new Notification.Builder(this,CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle(title).setContentText(text)
                    .setContentIntent(open).build();
            // Android 14+ promotes this as a short service, without the microphone type.
            if(Build.VERSION.SDK_INT>=34){
                // Uses ID 51 like the ready notification.
                startForeground(51,fallback,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            }else startForeground(51,fallback);
        }catch(RuntimeException cannotSatisfyService){
            // Nothing more can be done here; the caller stops the service.
        }
    }

    /**
     * Runs on the main thread, where {@link SpeechRecognizer} is driven. The
     * recognizer is created once and reused between questions.
     */
    private void begin(CompletableFuture<String> caller){
        // Rechecked for each question because the permission can be revoked while the service
        // runs; stopSelf leads to onDestroy, which clears active.
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                !=PackageManager.PERMISSION_GRANTED){
            caller.completeExceptionally(new IllegalStateException(
                    "Microphone permission was revoked."));
            stopSelf();
            return;
        }
        // Only the second caller is rejected; the question already pending keeps listening.
        if(pending!=null){
            caller.completeExceptionally(new IllegalStateException(
                    "Already listening. Please finish your question."));
            return;
        }
        if(!SpeechRecognizer.isRecognitionAvailable(this)){
            caller.completeExceptionally(new IllegalStateException(
                    "No speech recognition service is available on the phone."));
            return;
        }
        // Set before listening starts, so the timeout, onResults, onError and fail all find this
        // caller.
        pending=caller;
        try{
            // Created on the first question, reused for later ones, and destroyed in onDestroy.
            if(recognizer==null){
                recognizer=SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(this);
            }
            Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE,"en-GB")
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1);
            // EXTRA_MAX_RESULTS of 1 matches onResults, which reads only element 0.
            recognizer.startListening(intent);
            // Give up on this question if nothing has been heard within 15 seconds.
            main.postDelayed(()->{
                // The identity test skips stale timers: if question A is answered at 5 s and
                // question B starts at 8 s, A's timer at 15 s finds B pending and does nothing.
                if(pending==caller){
                    recognizer.cancel();
                    fail("I did not hear a question. Tap Ask and try again.");
                }
            },15000);
        }catch(RuntimeException unavailable){
            // Covers exceptions from creating the recognizer or starting to listen.
            fail("Could not open the microphone. Enable Car voice on the phone while parked.");
        }
    }

    private void fail(String message){
        // pending is cleared before completing so a later begin is accepted; when nothing is
        // pending the call does nothing, so a timeout after an error has no effect.
        CompletableFuture<String> caller=pending;pending=null;
        if(caller!=null)caller.completeExceptionally(new IllegalStateException(message));
    }

    @Override public void onResults(Bundle results){
        ArrayList<String> spoken=results.getStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION);
        // A null or empty result list is treated as not hearing anything.
        if(spoken==null||spoken.isEmpty()){
            fail("I did not hear a question. Please try again.");return;
        }
        CompletableFuture<String> caller=pending;pending=null;
        if(caller!=null)caller.complete(spoken.get(0));
    }

    @Override public void onPartialResults(Bundle partialResults){}
    @Override public void onEvent(int eventType,Bundle params){}
    @Override public void onReadyForSpeech(Bundle params){}
    @Override public void onBeginningOfSpeech(){}
    @Override public void onRmsChanged(float rmsdB){}
    @Override public void onBufferReceived(byte[] buffer){}
    @Override public void onEndOfSpeech(){}
    /**
     * Only ERROR_INSUFFICIENT_PERMISSIONS gets the permission message; every other code gets the
     * generic retry message.
     */
    @Override public void onError(int error){
        fail(error==SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                ?"Microphone access is not available. Enable Car voice on the phone while parked."
                :"I could not hear that clearly. Tap Ask and try again.");
    }

    /**
     * Binding is not supported; callers reach the service through the static listen.
     */
    @Override public IBinder onBind(Intent intent){return null;}
    @Override public void onDestroy(){
        // active is cleared first so new listen calls fail at once; then any pending question
        // fails and listeners learn voice has stopped.
        active=null;fail("Car voice stopped.");unavailable("Car voice stopped.");
        if(recognizer!=null)recognizer.destroy();
        super.onDestroy();
    }
}
