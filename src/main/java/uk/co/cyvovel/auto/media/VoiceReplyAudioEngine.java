/*
 * Turns a spoken question, or a fixed title and message, into a playable media item whose audio is
 * synthesised speech. An AI reply comes from a blocking call, with a fallback sentence when that
 * call fails, and is passed to synthesize. synthesize writes a WAV file into a cache folder and
 * returns its file address, or null on any failure. replyItem wraps the text and that address in
 * metadata, and an item built without an address carries text only. The speech engine starts in
 * the constructor, and every synthesis first waits for its ready signal.
 */
package uk.co.cyvovel.auto.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.cyvovel.auto.ai.PharoahAutoAiClient;

final class VoiceReplyAudioEngine {
    private final Context context;
    private final PharoahAutoAiClient aiClient;
    /**
     * Released once by the engine's start-up callback, whether start-up succeeded or not;
     * synthesize waits on it before using the engine.
     */
    private final CountDownLatch ttsReady = new CountDownLatch(1);
    private volatile TextToSpeech textToSpeech;
    private volatile boolean ttsAvailable;
    private boolean configured;

    VoiceReplyAudioEngine(Context context, PharoahAutoAiClient aiClient) {
        // The application context is kept, and it also supplies the cache folder used by
        // synthesize.
        this.context = context.getApplicationContext();
        this.aiClient = aiClient;
        textToSpeech = new TextToSpeech(this.context, status -> {
            // The flag is set before the latch is released, so a thread that gets past the await
            // sees the result.
            ttsAvailable = status == TextToSpeech.SUCCESS;
            ttsReady.countDown();
        });
    }

    /**
     * Synchronized, like buildStaticSpokenItem, because both share one speech engine whose
     * progress listener synthesize replaces on each call. A blank or null query throws from
     * normaliseQuery before the AI call, and only failures of the AI call itself become the
     * fallback answer.
     */
    synchronized MediaItem buildAiReplyItem(String provider, String query) {
        String question = normaliseQuery(query);
        String answer;
        try {
            answer = aiClient.askBlocking(provider, question);
        } catch (Exception exception) {
            answer = "I could not reach the AI service just now. Please try again when the connection is available.";
        }
        // The nanosecond suffix gives each file its own name, so repeated questions do not
        // overwrite one another's audio.
        return replyItem(provider, question, answer, synthesize(answer, provider + "-" + System.nanoTime()));
    }

    synchronized MediaItem buildStaticSpokenItem(String id, String title, String message) {
        String spoken = title + ". " + message + ".";
        return replyItem("pharoah", title, spoken, synthesize(spoken, id + "-" + System.nanoTime()));
    }

    void shutdown() {
        TextToSpeech engine = textToSpeech;
        if (engine != null) {
            engine.stop();
            engine.shutdown();
        }
    }

    private Uri synthesize(String answer, String id) {
        try {
            // Waits at most 3.5 s for start-up; a timeout, a failed start-up or a missing engine
            // all return null, which leaves the item without audio.
            if (!ttsReady.await(3_500, TimeUnit.MILLISECONDS) || !ttsAvailable || textToSpeech == null) return null;
            // Language and rate are set once, on the first synthesis that finds the engine ready.
            if (!configured) {
                configured = true;
                textToSpeech.setLanguage(Locale.UK);
                textToSpeech.setSpeechRate(0.96f);
            }
            File directory = new File(context.getCacheDir(), "auto-replies");
            if (!directory.exists() && !directory.mkdirs()) return null;
            File[] files = directory.listFiles();
            // Keeps the cache bounded: with 30 files, sorting oldest first and deleting the first
            // 6 leaves 24, plus the one written next.
            if (files != null && files.length > 24) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (int index = 0; index < files.length - 24; index++) files[index].delete();
            }
            File target = new File(directory, safeKey(id) + ".wav");
            CountDownLatch done = new CountDownLatch(1);
            // A one-element array lets the listener, which runs on another thread, report success;
            // the latch makes that write visible once await returns.
            boolean[] success = new boolean[] {false};
            // A late report from an earlier, timed-out utterance is not this one's.
            String utterance = "pharoah-auto-" + System.nanoTime();
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {}
                @Override public void onDone(String utteranceId) {
                    if (utterance.equals(utteranceId)) { success[0] = true; done.countDown(); }
                }
                @Override public void onError(String utteranceId) { if (utterance.equals(utteranceId)) done.countDown(); }
            });
            Bundle params = new Bundle();
            int submitted = textToSpeech.synthesizeToFile(answer, params, target, utterance);
            if (submitted != TextToSpeech.SUCCESS) return null;
            // Gives up after 8 s. An error report releases the latch without setting success, so
            // it also gives null.
            if (!done.await(8_000, TimeUnit.MILLISECONDS) || !success[0]) return null;
            return Uri.fromFile(target);
        } catch (Exception exception) {
            return null;
        }
    }

    private static MediaItem replyItem(String provider, String title, String description, Uri audioUri) {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(labelFor(provider) + " reply")
                .setSubtitle(title)
                .setDescription(description)
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                .build();
        // The id hashes title and description, so the same question and answer give the same id.
        MediaItem.Builder builder = new MediaItem.Builder()
                .setMediaId("assistant.reply." + provider + "." + Integer.toHexString((title + description).hashCode()))
                .setMediaMetadata(metadata);
        // Without an address the item keeps only its metadata.
        if (audioUri != null) builder.setUri(audioUri).setMimeType("audio/wav");
        return builder.build();
    }

    private static String normaliseQuery(String query) {
        // Runs of whitespace collapse to one space, so a query of tabs and newlines alone becomes
        // empty and is rejected.
        String text = query == null ? "" : query.replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) throw new IllegalArgumentException("A question is required");
        // Longer text is cut to 240 characters and trimmed again, in case the cut falls just after
        // a space.
        if (text.length() > 240) text = text.substring(0, 240).trim();
        return text;
    }

    /**
     * Any other provider key, including null, falls back to the generic label.
     */
    private static String labelFor(String provider) {
        if ("pharoah".equals(provider)) return "Pharoah AI";
        if ("claude".equals(provider)) return "Claude";
        if ("chatgpt".equals(provider)) return "ChatGPT";
        return "AI";
    }

    private static String safeKey(String key) {
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // the key works as a file name.
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
