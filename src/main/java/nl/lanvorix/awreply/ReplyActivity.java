/*
 * Broadcast receiver that, each time it fires, logs a marker and then the voice-reply text from
 * the intent's RemoteInput results, or "null" when there is none.
 */
package nl.lanvorix.awreply;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.util.Log;

public final class ReplyActivity extends BroadcastReceiver {
    private static final String	TAG					= "ReplyActivity";

    private static final String	EXTRA_VOICE_REPLY	= "extra_voice_reply";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "Fired");
        // Reads the "Server" extra without keeping its value.
        intent.getStringExtra("Server");
        Log.i(TAG, ""+getMessageText(intent));
    }

    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
        }
        return null;
    }

}
