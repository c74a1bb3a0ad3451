/*
 * Background service that receives text from a watch app through PebbleKit and acts on it.
 * onStartCommand registers one data receiver, keyed to the app UUID, only while a watch is
 * connected and no receiver is registered yet. It then moves into or out of the foreground
 * according to the "service" preference. Each received message is acknowledged, checked for a wake
 * phrase that launches a search through invoker, and broadcast through a TaskerIntent. onDestroy
 * unregisters the data receiver and clears it, so the next start registers a fresh one.
 */
package nl.lanvorix.awreply;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Window;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.UUID;

public class PebbleListener extends Service {

    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    private static String TAG = "OK Pebble";
    private static final UUID PEBBLE_APP_UUID = UUID.fromString("49d76bfc-b73f-4429-8b73-8a06eb5fe85e");
    public static Activity main;
    /**
     * Context of the most recently received data; invoker uses it, so it must be set before
     * invoker runs.
     */
    private static Context ctx;
    /**
     * Application context, set on each start command; invoker registers its screen-off receiver on
     * it.
     */
    public static Context context;
    private static Window win;
    private static PowerManager pm;
    private static PowerManager.WakeLock wakeLock;

    ArrayList<String> tasks= new ArrayList<String>();
    public PebbleDictionary data2 = new PebbleDictionary();
    public PebbleDictionary data1 = new PebbleDictionary();
    public int pos,lastTransaction,sentTransaction;

    /**
     * Null until a start command sees a connected watch; the null check limits each service
     * instance to one registration.
     */
    private PebbleKit.PebbleDataReceiver DataHandler = null;
    private PebbleKit.PebbleAckReceiver ackDataHandler = null;

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "service created");
        context = getApplicationContext();

        final boolean isConnected = PebbleKit.isWatchConnected(getBaseContext());
        Log.i(TAG, "Pebble is " + (isConnected ? "connected" : "not connected"));
        // When no watch is connected, nothing is registered until a later start command finds one.
        if(isConnected && DataHandler == null){
            DataHandler = new PebbleKit.PebbleDataReceiver(PEBBLE_APP_UUID) {
                @Override
                public void receiveData(final Context context, final int transactionId, final PebbleDictionary data) {
                    try {
                        // The ack is sent before the message is read, so the watch receives it
                        // even when handling fails below.
                        PebbleKit.sendAckToPebble(context, transactionId);
                        // Key 9 holds the text; a null result skips all of the handling below.
                        String message = data.getString(9);
                        Log.i(TAG, "Got: "+message);
                        // Stored before invoker is called, because invoker reads ctx.
                        ctx = context;
                        if(message!=null){
                            Log.i(TAG, message);
                            if (message.toLowerCase().contains("okay google") || message.toLowerCase().contains("ok google") || message.toLowerCase().contains("ok pebble") || message.toLowerCase().contains("okay pebble")) {
                                // Uses the same phrase stripping as MainActivity: lowercase the
                                // text, remove each phrase, then trim.
                                String query = message.toLowerCase().replace("okay google", "").toLowerCase().replace("ok google", "").toLowerCase().replace("okay pebble", "").toLowerCase().replace("ok pebble", "").trim();
                                Intent launchNext = new Intent("com.google.android.googlequicksearchbox.GOOGLE_SEARCH");
                                launchNext.putExtra("query", query);
                                launchNext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                invoker(launchNext);
                            }
                            // Sent for every non-null message, whether or not a search was
                            // started.
                            TaskerIntent taskerIntent = new TaskerIntent( "SET_VARS" )
                                    .addAction( 547 )
                                    .addArg( "%OKPEBBLE" )
                                    .addArg( message )
                                    .addArg( false )
                                    .addArg( false );
                            BroadcastReceiver br = new BroadcastReceiver() {
                                @Override public void onReceive( Context context, Intent intent )
                                {
                                    final boolean success = intent.getBooleanExtra("success", false);
                                    if (!success)
                                    {
                                        Log.i(TAG, "Failed!");
                                    }
                                    // The receiver unregisters itself after its first completion;
                                    // unlike in MainActivity, nothing is finished here.
                                    unregisterReceiver( this );
                                }
                            };
                            IntentFilter filter = taskerIntent.getCompletionFilter();
                            PebbleListener.this.registerReceiver(br, filter);
                            sendBroadcast(taskerIntent);
                        }
                    } catch (Exception e){
                        Log.e(TAG, ""+e);
                    }

                }
            };

            PebbleKit.registerReceivedDataHandler(this, DataHandler);
        }
        // Re-read on every start, so the restart from MainActivity.useService applies a changed
        // checkbox.
        boolean inForeground = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("service", false);
        if (inForeground){
            Log.i(TAG, "Service in foreground");
            keepInForeground();
        } else {
            Log.i(TAG, "Service in background");
            // Also removes the notification, in case an earlier start put the service in the
            // foreground.
            stopForeground(true);
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @SuppressLint({ "Wakelock", "NewApi" })
    public static boolean isScreenOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    /**
     * Performs the same unlock, wake and launch steps as MainActivity.invoker, except that the
     * screen-off receiver is registered on the static context instead of ctx.
     */
    public void invoker(Intent command){
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardLocked()) {
            Log.i(TAG,  "Phone is locked");
            final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
            kl.disableKeyguard();
            context.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive( Context context, Intent intent )
                {
                    kl.reenableKeyguard();
                    context.unregisterReceiver( this );
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }

        @SuppressWarnings("deprecation")
        Boolean screen = isScreenOn(ctx);
        pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A new wake lock is created on every call but acquired only when the screen is off. The
        // five-second delayed release runs on a Handler bound to the calling thread's looper.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");

        if (!screen){
            Log.i(TAG, "Screen is off");
            wakeLock.acquire();
            final PowerManager.WakeLock acquired = wakeLock;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try{
                        acquired.release();
                        Log.i(TAG, "WakeLock released...");
                    } catch(Exception e){
                    }
                }
            }, 5000);
        }

        Log.i(TAG, "Command: "+command);
        command.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(command);
    }
    /**
     * Posts an ongoing notification that opens MainActivity when tapped; calling this again with
     * the same id updates the same notification.
     */
    private void keepInForeground(){
        Intent notIntent = new Intent(this,MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
        startForeground(42587456, new NotificationCompat.Builder(this).setSmallIcon(R.drawable.okpebble).setContentTitle("OK Pebble").setContentIntent(pIntent).setOngoing(true).setContentText("OK Pebble service running!").build());
    }

    /**
     * Leaves the foreground and removes the notification, but keeps the service running.
     */
    void stop() {
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An exception from unregistering is ignored so the rest of the teardown still runs;
        // DataHandler is cleared only when unregistering succeeds.
        try {
            unregisterReceiver(DataHandler);
            DataHandler = null;
        } catch (Exception e){
        }
        Log.i(TAG, "service destroyed.");
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
