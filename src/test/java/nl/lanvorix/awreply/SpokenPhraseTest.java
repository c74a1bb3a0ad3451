/*
 * Sends spoken text into the app through its two entries and checks the two outputs. One entry is
 * a launcher intent that carries a wearable voice reply; the other is a PebbleKit message
 * broadcast by PebbleAppStandIn.deliver. The first output is a Google search on the text after the
 * wake phrase, trimmed and lower-cased. The second is a TaskerIntent that sets %OKPEBBLE to the
 * raw text. Watch tests must register PebbleAppStandIn's provider first, because without a
 * connected watch no receiver is registered. Completion tests take the request id from the sent
 * intent's data and echo it back, since only a matching id finishes the activity.
 */
package nl.lanvorix.awreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.RemoteInput;
import android.view.Display;

import com.getpebble.android.PebbleAppStandIn;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** A phrase from a voice reply (MainActivity) or from the watch (PebbleListener): the search, and Tasker's %OKPEBBLE. */
@RunWith(RobolectricTestRunner.class)
public class SpokenPhraseTest {
    /**
     * Every watch message in these tests carries this app UUID.
     */
    private static final UUID WATCH_APP = UUID.fromString("49d76bfc-b73f-4429-8b73-8a06eb5fe85e");
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent with a wearable's voice reply in it. */
    static Intent withVoiceReply(Intent intent, String text) {
        Bundle results = new Bundle();
        // The key must match the RemoteInput built on the next line, because addResultsToIntent
        // stores each input's result under that input's key.
        results.putCharSequence("extra_voice_reply", text);
        // addResultsToIntent puts the results into the intent's clip data, where
        // RemoteInput.getResultsFromIntent looks for them; a plain extra would not be found there.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("extra_voice_reply").build()}, intent, results);
        return intent;
    }

    private Activity voiceReply(String text) throws Exception {
        return StartTest.start(withVoiceReply(StartTest.launcherIntent(), text)).get();
    }

    private ServiceController<PebbleListener> startListener() {
        // Starts the service with start id 1; calling startCommand again on the returned
        // controller stands for a second start of the same instance.
        return Robolectric.buildService(PebbleListener.class).create().startCommand(0, 1);
    }

    private void watchSays(String text) {
        PebbleDictionary message = new PebbleDictionary();
        // Dictionary key 9 carries the spoken text, so the listener has to read that same key.
        message.addString(9, text);
        // Transaction id 42 lets a test find the acknowledgement for this particular message.
        PebbleAppStandIn.deliver(app, WATCH_APP, 42, message);
        // Broadcasts are delivered on the main looper, so idling it runs the listener's receiver
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSearched(String query) {
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.googlequicksearchbox.GOOGLE_SEARCH", search.getAction());
        assertEquals(query, search.getStringExtra("query"));
    }

    /** The last broadcast sent, checked as Tasker reads it: SET_VARS, action 547, "%OKPEBBLE", the text, false, false. */
    private Intent assertSentToTasker(String text) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so the Tasker request must be the last thing the
        // app sent.
        Intent tasker = sent.get(sent.size() - 1);
        assertEquals("net.dinglisch.android.tasker.ACTION_TASK", tasker.getAction());
        assertEquals("SET_VARS", tasker.getStringExtra("task_name"));
        Bundle action = tasker.getBundleExtra("action1");
        assertEquals(547, action.getInt("action"));
        assertEquals("%OKPEBBLE", action.getString("arg:1"));
        assertEquals(text, action.getString("arg:2"));
        // A default of true makes a missing argument fail, so the action must store each flag
        // explicitly as false.
        assertFalse(action.getBoolean("arg:3", true));
        assertFalse(action.getBoolean("arg:4", true));
        return tasker;
    }

    /** The keyguard stays off until the screen goes off, and then comes back. */
    private void assertLockedAgainWhenScreenGoesOff() {
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertFalse(shadowOf(keyguard).isEnabled());
        // Sending SCREEN_OFF and idling runs the app's screen receiver, which must turn the
        // keyguard back on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(keyguard).isEnabled());
    }

    /** Tasker's completion broadcast, echoing the request's id. */
    private void taskerCompletes(Uri requestId, boolean success) {
        // The completion carries the id: URI as its data, which is the form TaskerIntent's
        // completion filter matches literally.
        app.sendBroadcast(new Intent("net.dinglisch.android.tasker.ACTION_TASK_COMPLETE", requestId).putExtra("success", success));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceReplySearchesSendsToTaskerAndFinishesOnItsAnswer() throws Exception {
        Activity main = voiceReply("OK Google weather in Amsterdam");

        assertSearched("weather in amsterdam");
        Uri requestId = assertSentToTasker("OK Google weather in Amsterdam").getData();
        // A completion with another request's id must leave the activity running, because the
        // filter matches only this request's id.
        taskerCompletes(Uri.parse("id:another-request"), true);
        assertFalse(main.isFinishing());
        taskerCompletes(requestId, true);
        assertTrue(main.isFinishing());
        // After finishing, no receiver may still listen for this completion, so the filter must
        // have been unregistered.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("net.dinglisch.android.tasker.ACTION_TASK_COMPLETE", requestId)).isEmpty());
    }

    @Test
    public void watchMessageIsAckedSearchedAndSentToTaskerOnce() {
        Robolectric.setupContentProvider(PebbleAppStandIn.class, "com.getpebble.android.provider.basalt");
        // A second start of the same service instance must not register a second receiver; the
        // later check for exactly one TaskerIntent would catch a duplicate.
        startListener().startCommand(0, 2); // started again, as each opening of the main screen does

        watchSays("Okay Pebble  Call Home ");

        assertSearched("call home");
        // The search is the only activity started for the message.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertSentToTasker("Okay Pebble  Call Home ");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Counting only TaskerIntent instances ignores the acknowledgement, so a duplicate request
        // would push this count above one.
        assertEquals(1, sent.stream().filter(intent -> intent instanceof TaskerIntent).count());
        // The message must be acknowledged with its own transaction id, 42 from watchSays.
        assertTrue(sent.stream().anyMatch(intent -> Constants.INTENT_APP_ACK.equals(intent.getAction()) && intent.getIntExtra(Constants.TRANSACTION_ID, 0) == 42));
    }

    @Test
    public void textWithoutPhraseOnlyGoesToTasker() throws Exception {
        voiceReply("Buy milk");

        // Text without a wake phrase starts no activity at all, but it still goes to Tasker.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertSentToTasker("Buy milk");
    }

    @Test
    public void taskerFailureIsLoggedAndStillFinishes() throws Exception {
        Activity main = voiceReply("ok pebble lights on");

        // Completing with success false must still finish the activity and log "Failed!" under the
        // app's tag.
        taskerCompletes(assertSentToTasker("ok pebble lights on").getData(), false);

        assertTrue(main.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("OK Pebble").stream().anyMatch(log -> log.msg.equals("Failed!")));
    }

    @Test
    public void withoutConnectedWatchNothingListens() {
        startListener();
        watchSays("ok google news");

        // Without PebbleAppStandIn's provider no watch reads as connected, so no receiver for app
        // messages exists and the message reaches nothing.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Constants.INTENT_APP_RECEIVE)).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(sent -> sent instanceof TaskerIntent));
    }

    @Test
    public void lockedPhoneWithScreenOffIsUnlockedAndWokenForTheSearch() throws Exception {
        // The phone is set locked with the screen off before the reply arrives, which is the case
        // where the app must unlock and wake it.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);

        voiceReply("ok google timer");

        assertSearched("timer");
        assertTrue(ShadowLog.getLogsForTag("OK Pebble").stream().anyMatch(log -> log.msg.equals("Phone is locked")));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held right after the search and must be released within five seconds of
        // main-looper time.
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(wakeLock.isHeld());
        assertLockedAgainWhenScreenGoesOff();
    }

    @Test
    public void watchCommandsOnLockedPhoneReleaseEachWakeLockAndLockAgainWhenScreenGoesOff() {
        Robolectric.setupContentProvider(PebbleAppStandIn.class, "com.getpebble.android.provider.basalt");
        startListener();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);

        watchSays("ok google timer");
        // The first command's wake lock is kept here, because the second command replaces it as
        // the latest one and the test must still see it released.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Turning the display on before the second command checks that the first lock is still
        // released even though the second command finds the screen on.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
        watchSays("ok google stop");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertFalse(first.isHeld());
        assertLockedAgainWhenScreenGoesOff();
    }
}
