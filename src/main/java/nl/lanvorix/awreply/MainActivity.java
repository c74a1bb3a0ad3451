/*
 * Serves as the app's screen and as the target for voice replies. Each creation starts
 * PebbleListener, shows the saved "service" preference in the checkbox, then reads voice-reply
 * text from the launching intent. If that text contains one of four wake phrases, the rest is sent
 * as a search query through invoker, which first unlocks the device and turns on the screen. Any
 * non-null text is also broadcast through a TaskerIntent, and the activity finishes when that
 * broadcast completes. useService restarts the service so it picks up a changed checkbox.
 */
package nl.lanvorix.awreply;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.RemoteInput;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    /**
     * Application context shared by invoker and updater; it is set in onCreate and useService, so
     * it is null until one of them has run.
     */
    private static Context ctx;
    private static Window win;
    private static PowerManager pm;
    private static PowerManager.WakeLock wakeLock;
    private static final String TAG = "OK Pebble";

    /**
     * Posts updater; useService uses it to start the service again one second after stopping it.
     */
    static Handler handler = new Handler();
    static Runnable updater = new Runnable(){
        @Override public void run() {
            Intent i = new Intent(ctx, PebbleListener.class);
            ctx.startService(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        Intent i = new Intent(getApplicationContext(), PebbleListener.class);
        getApplicationContext().startService(i);

        CheckBox checker = findViewById(R.id.service);
        boolean inForeground = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("service", false);

        if (inForeground){
            checker.setChecked(true);
        }
        // Must be set before the message is handled, because invoker reads ctx.
        ctx = getApplicationContext();

        // Null when the intent carries no RemoteInput results; the activity then stays open as a
        // normal screen.
        String message = (String) getMessageText(getIntent());
        Log.i(TAG, "Got: "+message);
        if(message!=null){
            try{
                Log.i(TAG, message);
                if (message.toLowerCase().contains("okay google") || message.toLowerCase().contains("ok google") || message.toLowerCase().contains("ok pebble") || message.toLowerCase().contains("okay pebble")) {
                    // Lowercases the text, removes each phrase and trims the result; for example,
                    // "OK Google weather tomorrow" becomes "weather tomorrow".
                    String query = message.toLowerCase().replace("okay google", "").toLowerCase().replace("ok google", "").toLowerCase().replace("okay pebble", "").toLowerCase().replace("ok pebble", "").trim();
                    Intent launchNext = new Intent("com.google.android.googlequicksearchbox.GOOGLE_SEARCH");
                    launchNext.putExtra("query", query);
                    launchNext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    invoker(launchNext);
                }
            } catch (Exception e1){
                Log.i(TAG, ""+e1);
            }

            try {
                // Sent for every non-null message, whether or not it has a wake phrase, and with
                // its original casing; 547 and the two false arguments are passed as given.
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
                            Log.i("OK Pebble", "Failed!");
                        }
                        // The receiver removes itself after the first completion and then closes
                        // the activity.
                        MainActivity.this.unregisterReceiver( this );
                        finish();
                    }
                };
                IntentFilter filter = taskerIntent.getCompletionFilter();
                this.registerReceiver(br, filter);
                sendBroadcast(taskerIntent);
            } catch (Exception e1){
                Log.i(TAG, ""+e1);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void installPebbleApp(View view) {
        try {
            // Opening the link throws when no app handles the scheme; the exception is printed and
            // the screen stays as it is.
            Uri uriUrl = Uri.parse("pebble://appstore/557ab974936283a767000012");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        } catch (Exception e){
            e.printStackTrace();
        }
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
     * Starts command from the application context, first turning off the keyguard if it is locked
     * and turning on the screen if it is off.
     */
    public void invoker(Intent command){
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardLocked()) {
            Log.i(TAG,  "Phone is locked");
            final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
            // The keyguard stays disabled until the next screen-off broadcast, when the one-shot
            // receiver re-enables it and unregisters itself.
            kl.disableKeyguard();
            ctx.registerReceiver(new BroadcastReceiver() {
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
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
        // ON_AFTER_RELEASE keeps it lit briefly after release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");

        if (!screen){
            Log.i(TAG, "Screen is off");
            // Acquired only when the screen is off, and released five seconds later by the posted
            // runnable; a failing release is ignored.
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
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity; setFlags replaces any flags set earlier.
        command.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(command);
    }
    public void useService(View view) {
        ctx = getApplicationContext();
        CheckBox checker = findViewById(R.id.service);
        boolean inForeground = checker.isChecked();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = preference.edit();
        e.putBoolean("service", inForeground);
        // commit writes the preference synchronously, so the service restart posted below reads
        // the new value.
        e.commit();

        Intent i = new Intent(getApplicationContext(), PebbleListener.class);
        // Stopping and restarting makes onStartCommand run again, which moves the service into or
        // out of the foreground.
        getApplicationContext().stopService(i);
        handler.postDelayed(updater ,1000);
    }

    /**
     * Returns the text stored under extra_voice_reply in the RemoteInput results, or null when
     * there are no results.
     */
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
        }
        return null;
    }
}
