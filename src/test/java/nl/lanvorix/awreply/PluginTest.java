/*
 * Uses the Tasker/Locale plug-in the way a host app would: StartTest.start resolves the edit
 * screen from the manifest by its action, and the fire receiver gets an ordinary broadcast.
 * assertHandedBack checks the result in both forms a host can read. One is the text as a plain
 * extra. The other is the first element of the "Extra" string array inside the Locale bundle,
 * together with the blurb. The two edit tests differ in how the screen closes and in which plain
 * extra carries the text.
 */
package nl.lanvorix.awreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The Tasker/Locale plug-in: its edit screen and its fire receiver, reached as Tasker reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * The Locale plug-in actions for opening a setting's editor and for running a saved setting.
     */
    private static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    private static void assertHandedBack(Activity edit, String textExtra, String text) {
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(text, result.getStringExtra(textExtra));
        // The setting goes back as a one-element array under "Extra", the same shape the first
        // test feeds in, so the edit screen can read it again.
        assertEquals(text, result.getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE).getStringArray("Extra")[0]);
        assertEquals("OK Pebble", result.getStringExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB));
        // Handing the setting back must also close the edit screen.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void savedSettingIsShownEditedAndHandedBackByBack() throws Exception {
        Bundle saved = new Bundle();
        saved.putStringArray("Extra", new String[] {"ok google weather"});
        // Opening with a saved bundle must fill the field with that bundle's first string.
        Activity edit = StartTest.start(new Intent(EDIT_SETTING).putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, saved)).get();
        EditText field = edit.findViewById(R.id.editTServerAddress);
        assertEquals("ok google weather", field.getText().toString());
        assertEquals("OK Pebble", edit.getTitle().toString());

        field.setText("ok pebble lights off");
        // Pressing back, and not only the button, must save the edited text as the result.
        edit.onBackPressed();

        assertHandedBack(edit, "Text", "ok pebble lights off");
    }

    @Test
    public void newSettingIsHandedBackEmptyByTheButton() throws Exception {
        Activity edit = StartTest.start(new Intent(EDIT_SETTING)).get();
        EditText field = edit.findViewById(R.id.editTServerAddress);

        ((ViewGroup) field.getParent()).getChildAt(1).performClick();

        // With no saved bundle the field starts empty, and the button hands back "" under the
        // "Server" extra, not "Text".
        assertHandedBack(edit, "Server", "");
    }

    @Test
    public void fireBroadcastReachesTheReceiverAndLogsTheReply() {
        // Uses the same voice-reply encoding as MainActivity receives, so the receiver finds the
        // text where the activity finds it.
        RuntimeEnvironment.getApplication().sendBroadcast(SpokenPhraseTest.withVoiceReply(new Intent(FIRE_SETTING), "ok pebble music"));
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver logs "Fired" first and the reply text second, in that order.
        assertEquals("Fired", ShadowLog.getLogsForTag("ReplyActivity").get(0).msg);
        assertEquals("ok pebble music", ShadowLog.getLogsForTag("ReplyActivity").get(1).msg);
    }
}
