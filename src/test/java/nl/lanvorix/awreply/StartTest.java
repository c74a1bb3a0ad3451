/*
 * Starts activities the way the system would, by resolving an intent against the manifest, and
 * checks a plain launch of MainActivity. The other tests share start and launcherIntent, so the
 * manifest's intent filters, not class names, decide which activity each test gets. The launch
 * test saves the foreground preference before starting, because the checkbox must show it as soon
 * as the activity is created.
 */
package nl.lanvorix.awreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: MainActivity launched from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the activity that the package manager resolves for the intent, as the system would. */
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // resolveActivity returns null when no activity matches, so the next line throws instead
        // of starting some other class.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // setup() runs the activity through create, start, postCreate, resume and visible, so it
        // is on screen when returned.
        return Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), intent).setup();
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager builds this package's MAIN/LAUNCHER intent from the manifest.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherStartsMainActivityWithTheSavedOptionAndTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service", true).commit();

        Activity main = start(launcherIntent()).get();

        assertTrue(main instanceof MainActivity);
        assertTrue(((CheckBox) main.findViewById(R.id.service)).isChecked());
        // Every launch must start the listener service, whatever the option's state.
        assertEquals(PebbleListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // a plain launch carries no voice reply: nothing is searched and nothing is sent
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
