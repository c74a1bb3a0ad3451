// Stand-in for the Pebble phone app, with a watch behind it, which can't run here: its content provider
// answers PebbleKit that a watch is connected, and deliver() hands on a watch app's message the way the
// Pebble app broadcasts it. Tests register it with Robolectric.setupContentProvider.
package com.getpebble.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

public class PebbleAppStandIn extends ContentProvider {

    public static void deliver(Context context, UUID watchApp, int transactionId, PebbleDictionary data) {
        Intent message = new Intent(Constants.INTENT_APP_RECEIVE);
        message.putExtra(Constants.APP_UUID, watchApp);
        message.putExtra(Constants.TRANSACTION_ID, transactionId);
        message.putExtra(Constants.MSG_DATA, data.toJsonString());
        context.sendBroadcast(message);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor state = new MatrixCursor(new String[] {"connected"});
        state.addRow(new Object[] {1});
        return state;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
