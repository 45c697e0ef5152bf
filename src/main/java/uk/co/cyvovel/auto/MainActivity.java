/*
 * Builds a small settings screen in code with two status lines and two buttons. One button starts
 * CarVoiceService as a foreground service once microphone access is granted. The other asks for
 * the permission that LocalLibrary names for reading saved music. Permission answers come back
 * through onRequestPermissionsResult, matched by the VOICE and MUSIC request codes, and refresh
 * the matching status line. While the activity exists it is registered as a CarVoiceService ready
 * listener, so the voice line follows the service.
 */
package uk.co.cyvovel.auto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.cyvovel.auto.media.LocalLibrary;
import uk.co.cyvovel.auto.voice.CarVoiceService;

/**
 * The phone screen for the car: turns on Car voice and lets the car read the music saved on
 * this phone.
 */
public final class MainActivity extends Activity implements CarVoiceService.ReadyListener {
    /**
     * Request codes sent with requestPermissions and matched in onRequestPermissionsResult; they
     * only need to differ from each other.
     */
    private static final int VOICE = 1;
    private static final int MUSIC = 2;
    private TextView voiceState;
    private TextView musicState;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // 20 dp in pixels, for example density 2.75 gives round(55.0) = 55 px on every side.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF101213);
        TextView title = text(getTitle().toString(), 24, 0xFFF5F2E9);
        root.addView(title);
        root.addView(text("Ask questions and play music by voice in the car, and let the car "
                + "play the music saved on this phone.", 14, 0xFFB1B8BA));
        voiceState = text("", 15, 0xFFF2C66D);
        voiceState.setPadding(0, pad, 0, pad / 2);
        root.addView(voiceState);
        root.addView(button("Enable Car voice", v -> enableVoice()));
        musicState = text("", 15, 0xFFF2C66D);
        musicState.setPadding(0, pad, 0, pad / 2);
        root.addView(musicState);
        root.addView(button("Allow saved music", v -> requestPermissions(
                new String[] { LocalLibrary.permission() }, MUSIC)));
        setContentView(root);
        // Registered only after voiceState exists, because the listener callbacks write to it;
        // showVoice below covers a state the service reached before registration.
        CarVoiceService.addReadyListener(this);
        showVoice();
        showMusic();
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the service stops calling into an activity that is gone.
        CarVoiceService.removeReadyListener(this);
        super.onDestroy();
    }

    private void enableVoice() {
        // The service is started only with the microphone already granted; otherwise the VOICE
        // answer calls this method again.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            voiceState.setText("Starting Car voice\u2026");
            startForegroundService(new Intent(this, CarVoiceService.class));
        } else {
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, VOICE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] answers) {
        super.onRequestPermissionsResult(code, names, answers);
        // A cancelled request arrives with an empty answers array and counts as refused; only the
        // first answer is read because each request asks for one permission.
        boolean granted = answers.length > 0 && answers[0] == PackageManager.PERMISSION_GRANTED;
        if (code == VOICE) {
            if (granted) enableVoice();
            else onVoiceUnavailable("Microphone access is needed for Car voice.");
        } else if (code == MUSIC) {
            // LocalLibrary.invalidate runs only on a grant, but the music line is refreshed either
            // way.
            if (granted) LocalLibrary.invalidate();
            showMusic();
        }
    }

    @Override
    public void onVoiceReady() {
        // The callback may arrive on another thread, so the text change is posted to the UI
        // thread.
        runOnUiThread(this::showVoice);
    }

    @Override
    public void onVoiceUnavailable(String reason) {
        runOnUiThread(() -> voiceState.setText("Car voice is off. " + reason));
    }

    private void showVoice() {
        voiceState.setText(CarVoiceService.armed()
                ? "Car voice is ready. In the car, tap Ask, then speak."
                : "Car voice is off.");
    }

    private void showMusic() {
        musicState.setText(LocalLibrary.allowed(this)
                ? "The car can play the music saved on this phone."
                : "The car cannot see the music saved on this phone yet.");
    }

    private TextView text(String value, int sp, int colour) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(colour);
        return view;
    }

    private Button button(String label, android.view.View.OnClickListener tap) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(tap);
        return button;
    }
}
