/*
 * Drives MainActivity's foreground option and its second button through Robolectric, checking what
 * reaches the system rather than the activity's insides. runStartedListener builds PebbleListener
 * from the intent the app last passed to startService, so it has to follow a launch or a click
 * that starts the service. clickOption destroys the listener that field holds, so
 * runStartedListener must have run before it. The foreground test clicks twice: after the first
 * click there must be one notification and the preference must be true, and after the second there
 * must be none and the preference false.
 */
package nl.lanvorix.awreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The main screen's foreground option and its Install-the-watch-app button. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the running listener from runStartedListener until clickOption destroys it; it stays
     * null until runStartedListener has run once.
     */
    private ServiceController<PebbleListener> listener;

    /** Runs the service that the app started, as the system would. */
    private void runStartedListener() {
        // getNextStartedService takes the oldest queued start, so each call uses up one start the
        // app made; startCommand(0, 1) hands it to the service as start id 1.
        listener = Robolectric.buildService(PebbleListener.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Clicks the option; the system stops the listener, and the app starts it again a second later. */
    private List<Notification> clickOption(Activity main) {
        main.findViewById(R.id.service).performClick();
        // The click must first stop the listener; the stopped-service queue is also read oldest
        // first.
        assertEquals(PebbleListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records stopService, so the test destroys the old instance itself, as
        // the system would, before the restart runs.
        listener.destroy();
        // Advances the main looper's clock by one second so the delayed restart runs and leaves a
        // start queued for the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runStartedListener();
        // Returns every notification the manager holds after the restart, so the caller sees the
        // combined result of the old listener's teardown and the new listener's start.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void foregroundOptionShowsAndRemovesTheServiceNotification() throws Exception {
        Activity main = StartTest.start(StartTest.launcherIntent()).get();
        runStartedListener();

        List<Notification> shown = clickOption(main);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service", false));
        assertEquals(1, shown.size());
        assertEquals("OK Pebble service running!", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must reopen MainActivity; the shadow exposes the intent saved
        // inside the PendingIntent.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        assertTrue(clickOption(main).isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service", true));
    }

    @Test
    public void installButtonOpensTheWatchAppInTheStore() throws Exception {
        Activity main = StartTest.start(StartTest.launcherIntent()).get();
        // The button is not looked up by an id, so it is reached as the second child of the
        // option's parent; reordering that layout breaks this test.
        ViewGroup screen = (ViewGroup) main.findViewById(R.id.service).getParent();

        screen.getChildAt(1).performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("pebble://appstore/557ab974936283a767000012", store.getDataString());
    }
}
