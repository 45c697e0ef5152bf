/*
 * Runs the subscription alert path end to end under Robolectric. Notifications are allowed, the
 * connection is made to look unmetered and a last-check baseline is stored before the user
 * searches for a channel, opens it and taps Subscribe. The test then polls until a notification
 * carries the newer upload's title, checks the older upload was not posted, and follows that
 * notification's content intent to VideoActivity with the video's page as its data.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;

import uk.co.cyvovel.auto.VideoActivity;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionAlertWorkerTest {
    /**
     * The notification text waited for; it must match in full.
     */
    private static final String PAPER_MOON = "Harbour Lights - Paper Moon (Official Video)";
    private TubeLaunch tube;

    /** Stops the service, so its store listener does not outlive this test's application. */
    @After
    public void stopService() {
        if (tube != null) tube.service.destroy();
    }

    @Test
    public void subscribingSchedulesARunThatPostsTheUploadsSinceTheLastCheckOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, so the posted alerts are not blocked for lack of permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // On Wi-Fi: the alerts wait for an unmetered network by default.
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        // A new capabilities object holds none; adding internet and not-metered lets the active
        // network satisfy the unmetered wait.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), wifi);
        // Last checked on 9 December: Paper Moon (10 December) is new, Tidewater (2 November) is not.
        SubscriptionAlertWorker.ensureBaseline(app, Instant.parse("2026-12-09T00:00:00Z").toEpochMilli());
        // Subscribing on the channel's page, as a user does, schedules the alerts.
        tube = TubeLaunch.start();
        View screen = tube.activity.get().getWindow().getDecorView();
        // Every EditText on screen gets the query, so the test does not depend on which one is the
        // search box.
        for (TextView view : TubeLaunch.texts(screen))
            if (view instanceof EditText) view.setText("Harbour");
        TubeLaunch.find(screen, "Search").performClick();
        TubeLaunch.find(screen, "Channels").performClick();
        TubeLaunch.waitFor(() -> TubeLaunch.find(screen, "Harbour Lights") != null);
        View row = TubeLaunch.find(screen, "Harbour Lights");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        TubeLaunch.find(screen, "Subscribe").performClick();

        ShadowNotificationManager shade = shadowOf(app.getSystemService(NotificationManager.class));
        List<String> texts = new ArrayList<>();
        // The list is rebuilt on every poll because notifications arrive in the background; it
        // keeps the order of getAllNotifications, which the indexOf lookup below relies on.
        TubeLaunch.waitFor(() -> {
            texts.clear();
            for (Notification posted : shade.getAllNotifications())
                texts.add(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
            return texts.contains(PAPER_MOON);
        });
        // The older upload falls before the baseline, so its absence shows that only uploads since
        // the last check are posted.
        assertFalse(texts.contains("Harbour Lights - Tidewater (Official Video)"));
        Notification alert = shade.getAllNotifications().get(texts.indexOf(PAPER_MOON));
        // Robolectric keeps the intent behind the PendingIntent, so where a tap would lead can be
        // read without sending it.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getDataString().endsWith("hLpM00nV1d0"));
    }
}
