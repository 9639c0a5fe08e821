/*
 * Static bridge between the NUTS code and the Android framework, keyed on one current activity
 * that setActivity stores and almost every other method reads. Attaching an activity counts a boot
 * in preferences, captures the launch URL and clipboard service, registers a Wi-Fi receiver and
 * reports the initial Wi-Fi state through nutsNetworkStateChanged. Detaching unregisters every
 * receiver tracked by registerReceiver, calls nutsActivityDeleted and drops the clipboard and
 * keyboard. Most methods return a neutral default when no activity is attached, though the URI
 * stream, media and file-listing helpers dereference it directly. URI streams follow an open, read
 * or seek or write, close sequence, and seeking a non-file input stream relies on the mark set
 * when it was opened.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;

//Keep here access to Android framework APIs needed by NUTS.

public class NutsActivityContainer
{
    public static final int  APP_USE_DEPTHBUFFER = 8;
    public static final int  APP_USE_MULTISAMPLING = 256;

    private static final String TAG = "NUTS";
    private static final int LOG = 0;

    /**
     * Returns the activity last passed to setActivity. It is null before the first attach, after a
     * detach, or after preferences could not be read during an attach.
     */
    public static NutsAndroidActivity getActivity() 
    {
        return mCurrentActivity;
    }
    /**
     * Passing null detaches and passing a different activity attaches. Passing the activity that
     * is already current does nothing, not even the boot count or the reset of mUserInitiatedExit.
     */
    public static void setActivity(NutsAndroidActivity activity) 
    {
        //Clean broadcast receivers if closing this activity
        if(activity == null && mCurrentActivity != null && mBroadcastReceivers != null) {
            // Each receiver is unregistered in its own try, so one failure does not stop the rest.
            // This runs before mCurrentActivity is replaced, because receivers must be
            // unregistered on the activity that registered them.
            for(int i=0; i<mBroadcastReceivers.size(); i++) {
                try {
                    mCurrentActivity.unregisterReceiver(mBroadcastReceivers.get(i));
                }
                catch(Exception e) {
                    Log.e(TAG, "setActivity: Exception while unregistering receivers: " + e.toString());
                }
            }
            // Nulling the list makes unregisterReceiver a no-op until the next registerReceiver
            // creates a fresh list for the next activity.
            mBroadcastReceivers.clear();
            mBroadcastReceivers = null;
        }

        if(activity != mCurrentActivity) {
            mCurrentActivity = activity;
            if(mCurrentActivity != null) {
                try {
                    //Count the app boots in a persistent "boot" preference
                    final SharedPreferences pref = mCurrentActivity.getApplicationContext().getSharedPreferences("boot", Context.MODE_PRIVATE);

                    final SharedPreferences.Editor edit = pref.edit();
                    // The count starts from a default of 0. For example, the first attach stores 1
                    // and the next stores 2. apply() writes the value asynchronously.
                    int boot = pref.getInt("boot", 0);
                    edit.putInt("boot", boot + 1);
                    edit.apply();
                }
                catch(Exception e) {
                    Log.e(TAG, "setActivity: Exception while accessing SharedPreferences: " + e);
                    // If preferences cannot be opened, the activity is forgotten and the process
                    // is killed. The return skips the remaining attach steps.
                    mCurrentActivity = null;
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }

                // The intent that started the activity. Its data URI, if any, becomes the launch
                // parameters, otherwise they become an empty string.
                Uri data = mCurrentActivity.getIntent().getData();
                //If a URL was used to activate the activity from another app, we will have it here to send it to NUTS as one start parameter.
                mLaunchParams = data != null ? data.toString() : "";

                // Get ClipboardManager for managing clipboard
                mClipboardManager = (ClipboardManager) mCurrentActivity.getSystemService(Context.CLIPBOARD_SERVICE);

                //Intercept network state changes
                IntentFilter filter = new IntentFilter();
                // This action string is the same one WifiStateReceiver checks before reacting.
                filter.addAction("android.net.wifi.STATE_CHANGE");
                // Registering through this class's registerReceiver tracks the receiver, so the
                // detach branch above unregisters it.
                registerReceiver(new WifiStateReceiver(), filter);
                // Reports whether the Wi-Fi radio is enabled. Later reports from WifiStateReceiver
                // instead reflect whether Wi-Fi is connected. The mobile argument is always 0
                // here.
                nutsNetworkStateChanged(isWiFiEnabled() ? 1 : 0, 0);//Report the initial Wi-Fi state
            }
            else {
                // The native side is told first, before the clipboard manager and keyboard
                // references are dropped.
                nutsActivityDeleted();
                mClipboardManager = null;
                mKeyboard = null;

                //Kill the process after a user-initiated exit
                if(mUserInitiatedExit) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
            // The exit flag is cleared after every change of activity, so each user exit must set
            // it again before the detach. When it was set, the kill above ends the process before
            // this line runs.
            mUserInitiatedExit = false;
        }
    }

    /**
     * Returns true when the file picker consumed the result, and false so the caller can handle it
     * otherwise.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(NutsFilePicker.onActivityResult(requestCode, resultCode, data)) return true;

        return false;
    }
    /**
     * Returns true when the file picker consumed the focus change.
     */
    public static boolean onFocusChanged(boolean hasFocus) {
        if(NutsFilePicker.onFocusChanged(hasFocus)) return true;

        return false;
    }

    /**
     * Only returns false when a permission is checked and found not granted. Below API 23 it
     * always returns true, because runtime permission checks do not exist there. It also returns
     * true with no activity, a null array or an empty list.
     */
    public static boolean hasPermissions(String... permissions)
    {
        if(Build.VERSION.SDK_INT >= 23) {
            if(mCurrentActivity != null && permissions != null) {
                for(String permission : permissions) {
                    if(mCurrentActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
    /**
     * With onlyIfNeeded, nothing is requested when every permission is already granted. Otherwise
     * the whole list is handed to AndroidApiCompat. Nothing happens below API 23 or without an
     * activity.
     */
    public static void requestAppPermissions(boolean onlyIfNeeded, String... permissions)
    {
        if(onlyIfNeeded && hasPermissions(permissions))
            return;

        if(Build.VERSION.SDK_INT >= 23) {
            if(mCurrentActivity != null) {
                AndroidApiCompat.requestActivityPermissions(mCurrentActivity, permissions);
            }
        }
    }
    /**
     * On API 30 and above, opens the settings screen for all-files access for this package when it
     * is not already granted. It does not wait for the user's choice. Below API 30 it does
     * nothing.
     */
    public static void requestAllFilesPermission() {
        if(android.os.Build.VERSION.SDK_INT >= 30){
            if (mCurrentActivity != null && !Environment.isExternalStorageManager()){
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", mCurrentActivity.getPackageName(), null));
                mCurrentActivity.startActivity(intent);
            }
        }
    }
    /**
     * Returns the grant state at the time of the call, never the outcome of the request. The
     * system request is made at most once per process. For example, a first call without the grant
     * requests and returns false, and a second call returns false without asking again.
     */
    public static boolean requestCameraPermissions() {
        String[] perms = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        boolean granted = hasPermissions(perms);

        if(granted || mAskedCameraPermission)
            return granted;

        requestAppPermissions(false, perms);
        mAskedCameraPermission = true;

        return granted;
    }

    /**
     * Returns true when no activity is attached. On API 20 and above, any display that is not
     * fully on (off, dozing or other) makes the result false, including secondary displays. Older
     * levels use PowerManager.isScreenOn instead.
     */
    public static boolean isScreenOn() {
        boolean ret = true;
        Activity act = getActivity();
        if(act != null) {
            Context context = act.getApplicationContext();
            if(android.os.Build.VERSION.SDK_INT >= 20) {
                DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
                for(Display display : dm.getDisplays()) {
                    if(display.getState() != Display.STATE_ON) {
                        ret = false;
                        break;
                    }
                }
            }
            else {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                ret = pm.isScreenOn() == true;
            }
        }
        return ret;
    }

    /**
     * Returns null if the content resolver cannot open the URI. It throws if no activity is
     * attached. A stream that is not a file is buffered and marked at its start, so that
     * seekUriInputStream can rewind it.
     */
    public static InputStream getUriInputStream(String uri) {
        InputStream ret = null;
        Uri u = Uri.parse(uri);
        try {
            ret = getActivity().getContentResolver().openInputStream(u);
            // A FileInputStream seeks through its channel, so it is left unbuffered. Other streams
            // are buffered and marked with an unlimited read limit, so the buffer keeps every byte
            // read so far and reset() can always return to offset 0.
            if(ret != null && !(ret instanceof FileInputStream)) {
                ret = new BufferedInputStream(ret);
                ret.mark(Integer.MAX_VALUE);
            }
        } catch(IOException e) {
            return null;
        }
        return ret;
    }
    /**
     * Allocates size bytes and returns the array after a single read call. The result is null for
     * a null stream or an IOException. A negative size throws NegativeArraySizeException, which is
     * not caught here.
     */
    public static byte[] readUriInputStream(InputStream is, int size) {
        byte[] ret = null;
        if(is != null) {
            try {
                byte[] data = new byte[size];
                is.read(data);
                ret = data;
            } catch(IOException e) {
            }
        }
        return ret;
    }
    /**
     * Seeks to the absolute offset: a file stream moves its channel there, any other stream
     * rewinds with reset() to the mark set by getUriInputStream and then skips forward until the
     * offset or the end. Errors are ignored.
     */
    public static void seekUriInputStream(InputStream is, long offset) {
        if(is != null) {
            try {
                // The channel position is absolute from the start of the file, whatever was read
                // before.
                if(is instanceof FileInputStream) {
                    ((FileInputStream) is).getChannel().position(offset);
                    return;
                }
                // Rewinds to the mark set in getUriInputStream. A stream without a mark throws an
                // IOException here, which the catch below swallows.
                is.reset();
                long skipped;
                // skip() may move less than asked, so the loop repeats until the offset is
                // consumed or skip() returns 0. For example, a 10000-byte offset might take a skip
                // of 8192 and then one of 1808.
                while(offset > 0 && (skipped = is.skip(offset)) > 0) {
                    offset -= skipped;
                }
            } catch(IOException e) {
            }
        }
    }
    /**
     * Returns data.length after a successful write, and 0 for a null stream or an IOException.
     */
    public static long writeUriOutputStream(OutputStream os, byte[] data) {
        long write_count = 0L;
        if(os != null) {
            try {
                os.write(data);
                write_count = data.length;
            } catch(IOException e) {
            }
        }
        return write_count;
    }
    /**
     * Mode "wa" appends and "w" writes from the start. Returns null when the resolver throws an
     * IOException, which includes FileNotFoundException, and throws if no activity is attached.
     */
    public static OutputStream getUriOutputStream(String uri, boolean append) {
        OutputStream ret = null;
        Uri u = Uri.parse(uri);

        try {
            ret = getActivity().getContentResolver().openOutputStream(u, append ? "wa" : "w");
        } catch(IOException e) {
            return null;
        }
        return ret;
    }
    /**
     * Close errors are ignored. A null stream throws NullPointerException here.
     */
    public static void closeUriInputStream(InputStream is) {
        try {
            is.close();
        } catch(IOException e) {
        }
    }
    /**
     * Flushes before closing so buffered bytes reach the provider; the stream is closed even when
     * the flush fails.
     */
    public static void closeUriOutputStream(OutputStream os) {
        try(os) {
            os.flush();
        } catch(IOException e) {
        }
    }
    public static int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }
    /**
     * Only the language part of the default locale, such as "en", without a country.
     */
    public static String getLocaleCode() {
        return java.util.Locale.getDefault().getLanguage();
    }
    /**
     * Cached after the first non-null read. While no activity is attached, or if the lookup fails
     * or returns null, this returns null and the next call tries again.
     */
    public static String getDeviceId() {
        if(mDeviceId == null && mCurrentActivity != null) {
            try {
                mDeviceId = Settings.Secure.getString(mCurrentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch(Exception e) {
                mDeviceId = null;
            }
        }

        return mDeviceId;
    }
    /**
     * The model string is cached after the first read.
     */
    public static String getDeviceName() {
        if(mDeviceName != null)
            return mDeviceName;

        try {
            mDeviceName = android.os.Build.MODEL;
        } catch(Exception e) {
            mDeviceName = null;
        }

        return mDeviceName;
    }
    /**
     * Null before any activity was attached. It is an empty string when the current activity was
     * started without a data URI.
     */
    public static String getLaunchParams()
    {
        return mLaunchParams;
    }
    /**
     * Below API 29, returns the shared external storage root. From API 29 on, returns the
     * activity's first usable app-specific external files directory. A non-empty result ends with
     * '/'. A result shorter than two characters, or any exception, shows a long toast on the
     * current activity.
     */
    public static String getExternalStoragePath() {
        String ret = "";
        String err_msg = null;
        try {
            if(Build.VERSION.SDK_INT < 29) {
                ret = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            else {
                //Use the first external files dir with a usable path
                File[] res = mCurrentActivity.getExternalFilesDirs(null);
                if(res != null) {
                    // Null entries stand for storage volumes that are not available and are
                    // skipped. The loop stops at the first path longer than one character, so
                    // later volumes are ignored.
                    for(File f_data : res) {
                        if(f_data == null) {
                            continue;
                        }
                        ret = f_data.getAbsolutePath();
                        if(ret.length() > 1) {
                            break;
                        }
                    }
                }
            }
        } catch(Exception e) {
            err_msg = e.getMessage();
        };

        // A path of fewer than two characters counts as a failure. The exception text is added to
        // the toast only when it is longer than one character.
        if((err_msg != null && err_msg.length() > 1) || ret.length() < 2) {
            String msg = "Failed to solve file storage path.";
            if(err_msg != null && err_msg.length() > 1) {
                msg += "\nPlease contact the developer\n" + err_msg;
            }
            else {
                msg += "\nPlease contact the developer";
            }
            Toast.makeText(mCurrentActivity, msg, Toast.LENGTH_LONG).show();
        }
        // The trailing slash lets callers append file names directly. An empty result stays empty.
        if(ret.length() > 1 && !ret.endsWith("/"))
            ret += '/';
        return ret;
    }
    /**
     * The public Downloads directory, with a trailing slash. It is an empty string if the lookup
     * throws.
     */
    public static String getUserDownloadsPath() {
        String ret = "";
        try {
            ret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            if(ret.length() > 1 && !ret.endsWith("/"))
                ret += '/';
        } catch(Exception e) {
        };
        return ret;
    }
    /**
     * Returns the music stream volume as a percentage of its maximum. For example, volume 7 out of
     * a maximum of 15 gives about 46.67. It returns 0 with no activity or if the audio service
     * throws.
     */
    public static float getAudioVolume() {
        if(mCurrentActivity == null)
            return 0.0f;
        int vol = 0;
        int max_vol = 0;
        try {
            AudioManager audioManager = (AudioManager)mCurrentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            max_vol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch(Exception e) {
            return 0.0f;
        }
        return (float)vol / (float)max_vol * 100.0f;
    }
    /**
     * Converts a percentage back to a stream step, truncating. For example, 50 with a maximum of
     * 15 gives 7.5, which becomes 7. Flags of 0 change the volume without showing the system
     * volume UI.
     */
    public static void setAudioVolume(float volume) {
        if(mCurrentActivity != null) {
            try {
                AudioManager audioManager = (AudioManager)mCurrentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int max_vol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int new_vol = (int)(0.01f * volume * max_vol);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, new_vol, 0);
            } catch(Exception e) {
            }
        }
    }
    /**
     * The system setting runs from 0 to 255 and is read only once, then cached as a percentage.
     * For example, 128 becomes about 50.2. Later calls return the cached value, which
     * setScreenBrightness updates. It stays -1 while no activity is attached. A missing setting
     * reads as 0.
     */
    public static float getScreenBrightness() {
        if(screenBrightness < 0 && mCurrentActivity != null) {
            int val = Settings.System.getInt(mCurrentActivity.getContentResolver(), "screen_brightness", 0);
            screenBrightness = (float)val / 255.0f * 100.0f;
        }
        return screenBrightness;
    }
    /**
     * Takes a percentage from 0 to 100. When write-settings access is missing on API 23+, the
     * first call only opens the permission screen and does not store the value. Later calls store
     * the value and attempt the write, silently ignoring refusal. Without an activity nothing
     * happens.
     */
    public static void setScreenBrightness(float bright_percent) {
        //Ask once for the write settings permission before changing the system brightness
        if(mCurrentActivity != null && !brightnessAdjustPermissionAsked && Build.VERSION.SDK_INT >= 23 &&
                !Settings.System.canWrite(mCurrentActivity.getApplicationContext())
        ) {
            // The flag stays set for the life of the process, so the settings screen opens at most
            // once even if the user declines.
            brightnessAdjustPermissionAsked = true;

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + mCurrentActivity.getPackageName()));
            // The settings screen is started in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mCurrentActivity.startActivity(intent);
        }
        else if(mCurrentActivity != null) {
            // The value is stored before posting. The runnable reads the field when it runs, so if
            // two calls are queued, both write whichever value was stored last.
            screenBrightness = bright_percent;

            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Converts the percentage back to the 0 to 255 range. For example, 50
                        // becomes 127. A refused write is ignored.
                        Settings.System.putInt(mCurrentActivity.getContentResolver(), "screen_brightness",
                            (int)(screenBrightness / 100.0f * 255.0f));
                    }
                    catch(Exception e) {
                    }
                }
            });
        }
    }
    /**
     * Fixes the requested orientation to match how the device is held now, using the display
     * rotation together with the current configuration orientation. At rotation 0, portrait locks
     * to portrait and anything else to landscape. At 90, portrait locks to reverse portrait and
     * anything else to landscape. At 180, portrait locks to reverse portrait and anything else to
     * reverse landscape. Any other rotation locks portrait to portrait and anything else to
     * reverse landscape. Nothing happens without an activity.
     */
    public static void lockScreenOrientation() {
        Context context = mCurrentActivity;
        if(context != null) {
            int currentOrientation = context.getResources().getConfiguration().orientation;
            int rotation = mCurrentActivity.getWindowManager().getDefaultDisplay().getRotation();
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    }
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    }
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    }
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    }
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
    }
    /**
     * The keep-on flag is applied on the UI thread to the activity's static view. It is skipped if
     * that view is null when the runnable runs.
     */
    public static void setKeepScreenOn(boolean set)
    {
        if(mCurrentActivity != null) {
            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(NutsAndroidActivity.getView() != null)
                        NutsAndroidActivity.getView().setKeepScreenOn(set);
                }
            });
        }
    }
    /**
     * Only posts work when a keyboard exists. The runnable copies mKeyboard into a local because
     * setActivity(null) may clear the field before the runnable runs.
     */
    public static void closeVKB()
    {
        if(mKeyboard != null && mCurrentActivity != null) {
            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NutsKeyboard kbd = mKeyboard;
                    if(kbd != null)
                        kbd.close();
                }
            });
        }
    }

    /**
     * On the first show, the keyboard is created on the UI thread and added to the current
     * activity as a 1x1 view. Later calls reuse it. After a detach clears mKeyboard, the next show
     * creates a new one for the new activity.
     */
    public static void showVKB(final String callback_id, final String current_string, final int input_type) {
        if(mCurrentActivity != null) {
            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mKeyboard == null) {
                        mKeyboard = new NutsKeyboard();
                        mCurrentActivity.addContentView(mKeyboard, new ViewGroup.LayoutParams(1,1));
                    }
                    mKeyboard.show(current_string, input_type);
                }
            });
        }
    }
    /**
     * Returns the text of the first item of the primary clip, or an empty string. A first item
     * with no text makes toString() throw, which ends in the catch, so the result is also an empty
     * string.
     */
    public static String getClipboardText()
    {
        String ret = "";
        try {
            if(mClipboardManager != null && mClipboardManager.hasPrimaryClip()) {
                ClipData data = mClipboardManager.getPrimaryClip();
                if(data != null) {
                    String clipboard_text = data.getItemAt(0).getText().toString();
                    ret = clipboard_text != null ? clipboard_text : "";
                }
            }
        } catch(Exception e) {
        }
        return ret;
    }
    /**
     * Null text, or no clipboard manager (no activity attached), leaves the clipboard unchanged.
     */
    public static void setClipboardText(String text)
    {
        if(text != null && mClipboardManager != null) {
            try {
                mClipboardManager.setText(text);
            }
            catch(Exception e) {
            }
        }
    }
    /**
     * True when the first item of the primary clip carries text. A clip without text throws on
     * toString() and leaves the result false.
     */
    public static boolean clipboardHasText() {
        boolean ret = false;
        try {
            if(mClipboardManager != null && mClipboardManager.hasPrimaryClip()) {
                ClipData data = mClipboardManager.getPrimaryClip();
                if(data != null) {
                    String clipboard_text = data.getItemAt(0).getText().toString();
                    ret = clipboard_text != null;
                }
            }
        } catch(Exception e) {
        }
        return ret;
    }
    public static NutsKeyboard getKeyboard() {
        return mKeyboard;
    }
    /**
     * True only when the active network is connected and is of the mobile type. With no activity,
     * the exception path returns false.
     */
    public static boolean isMobileInternetConnected()
    {
        try {
            ConnectivityManager cm = (ConnectivityManager)mCurrentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE);
        }
        catch(Exception e) {
            return false;
        }
    }
    /**
     * True for any connected active network, whatever its type. It is false with no activity.
     */
    public static boolean isWiFiInternetConnected()
    {
        try {
            ConnectivityManager cm = (ConnectivityManager)mCurrentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        catch(Exception e) {
            return false;
        }
    }
    /**
     * Reports whether the Wi-Fi radio is enabled, not whether it is connected. It is false with no
     * activity or on error.
     */
    public static boolean isWiFiEnabled()
    {
        try {
            WifiManager wifiManager = (WifiManager)mCurrentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        }
        catch(Exception e) {
            return false;
        }
    }
    public static String getWiFiIpAddress()
    {
        String ip = "0.0.0.0";
        if(mCurrentActivity == null)
        {
            return ip;
        }
        try {
            WifiManager wifiManager = (WifiManager)mCurrentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getDhcpInfo().ipAddress;

            // Reverse the byte order on big-endian platforms
            if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }
            // Create a string representation of the IP address
            ip = String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));

            // Fall back to a site-local address of the network interfaces
            if (ip.compareTo("0.0.0.0") == 0) {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                interfaces:
                for (; networkInterfaces.hasMoreElements(); ) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    for (; addresses.hasMoreElements(); ) {
                        InetAddress addr = addresses.nextElement();
                        if (addr.isSiteLocalAddress()) {
                            ip = addr.getHostAddress();
                            if (ip.compareTo("0.0.0.0")!=0) {
                                break interfaces;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            return ip;
        }
        return ip;
    }
    public static String getDhcpIpAddress()
    {
        String ip = "0.0.0.0";
        if(mCurrentActivity == null)
        {
            return ip;
        }
        try {
            WifiManager wifiManager = (WifiManager)mCurrentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getDhcpInfo().serverAddress;

            // Reverse the byte order on big-endian platforms
            if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }
            // Create a string representation of the IP address
            ip = String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
        }
        catch(Exception e) {
            return ip;
        }

        return ip;
    }
    /**
     * The receiver is dropped from the tracked list only after a successful unregister. A receiver
     * that failed to unregister stays tracked and is tried again on detach.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver)
    {
        if(mCurrentActivity != null && mBroadcastReceivers != null) {
            try {
                mCurrentActivity.unregisterReceiver(receiver);
                mBroadcastReceivers.remove(receiver);
            }
            catch(Exception e) {
                Log.e(TAG, "unregisterReceiver: Exception while unregistering receiver: " + e);
            }
        }
    }
    /**
     * Nothing is registered or tracked without an activity. From API 33, registration goes through
     * ServiceCompat. Every receiver registered here is added to the list that setActivity(null)
     * unregisters, and registering the same receiver twice adds two entries.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if(mCurrentActivity != null) {
            if(mBroadcastReceivers == null) {
                mBroadcastReceivers = new ArrayList<>();
            }
            if(Build.VERSION.SDK_INT >= 33) {
                ServiceCompat.registerReceiverCompat(mCurrentActivity, receiver, filter);
            }
            else {
                mCurrentActivity.registerReceiver(receiver, filter);
            }
            mBroadcastReceivers.add(receiver);
        }
    }
    /**
     * Returns false on API 30 and above without trying. Otherwise it starts the package's launch
     * intent, or, if the package has none, a market details link for it. Any exception, such as no
     * app handling that link, returns false.
     */
    public static boolean launchApp(String packageName)
    {
        if(mCurrentActivity != null) {
            try {
                if(Build.VERSION.SDK_INT >= 30 ) {
                    return false;
                }
                else {
                    Intent intent = mCurrentActivity.getPackageManager().getLaunchIntentForPackage(packageName);

                    if(intent == null){
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mCurrentActivity.startActivity(intent);
                    return true;
                }
            }
            catch(Exception e) {
            }
        }
        return false;
    }
    /**
     * Only moves the current app's task to the back, which happens when the package name is null
     * or empty. Any other name returns false.
     */
    public static boolean minimizeApp(String packageName)
    {
        try {
            if(mCurrentActivity != null && (packageName == null || packageName.length() == 0)) {
                mCurrentActivity.moveTaskToBack(true);
                return true;
            }
        }
        catch(Exception e) {
        }
        return false;
    }
    /**
     * Restarts NutsAndroidActivity from the application context, which requires
     * FLAG_ACTIVITY_NEW_TASK. RESET_TASK_IF_NEEDED brings an existing task forward. Only the
     * current app is handled, as in minimizeApp.
     */
    public static boolean restoreApp(String packageName)
    {
        try {
            if(mCurrentActivity != null && (packageName == null || packageName.length() == 0)) {
                Intent restart = new Intent(mCurrentActivity.getApplicationContext(), NutsAndroidActivity.class);
                restart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mCurrentActivity.getApplicationContext().startActivity(restart);
                return true;
            }
        }
        catch(Exception e) {
        }
        return false;
    }
    private static native void nutsActivityDeleted();
    public static native void nutsJavaThreadEnd();
    public static native void nutsJavaThreadStart();
    /**
     * Takes two flags, 1 or 0. Every call in this class passes 0 as the second.
     */
    public static native void nutsNetworkStateChanged(int wifi_state, int movile_state);
    /**
     * Cached results of getDeviceId and getDeviceName.
     */
    private static String mDeviceId = null;
    private static String mDeviceName = null;
    /**
     * Null until an activity is attached, then that activity's data URI or an empty string.
     */
    private static String mLaunchParams = null;
    /**
     * Read by setActivity on detach to decide whether to kill the process, and cleared after every
     * change of activity.
     */
    public static boolean mUserInitiatedExit = false;
    private static NutsAndroidActivity mCurrentActivity = null;
    private static ArrayList<BroadcastReceiver> mBroadcastReceivers = null;
    private static ClipboardManager mClipboardManager = null;
    /**
     * Brightness percentage. The value -1 means the system setting has not been read yet.
     */
    private static float screenBrightness = -1.0f;
    /**
     * One-time request flags that last for the whole process.
     */
    private static boolean brightnessAdjustPermissionAsked = false;
    private static boolean mAskedCameraPermission = false;
    static final int REQUEST_PERMISSIONS_REQUEST_CODE = 245345;
    /**
     * Created lazily by showVKB and cleared when the activity detaches.
     */
    public static NutsKeyboard mKeyboard = null;

    /**
     * Reports the Wi-Fi connection state from the broadcast's network info extra. Broadcasts
     * without that extra are ignored, and the mobile flag is always 0.
     */
    public static class WifiStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("android.net.wifi.STATE_CHANGE".equals(action))
            {
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(networkInfo != null)
                    nutsNetworkStateChanged(networkInfo.isConnected() ? 1 : 0, 0);
            }
        }
    }

    /**
     * From API 29 on, lists every audio item in external MediaStore as
     * "uri,artist,album,title,seconds". For example, a duration of 185000 ms becomes 185.0. A null
     * column is written as the text "null" by string concatenation. It returns null, never an
     * empty array, when nothing is found or the API level is below 29.
     */
    public static String[] getAudioFiles() {
        ArrayList<String> data = new ArrayList<String>();

        if(Build.VERSION.SDK_INT >= 29) {
            Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            String[] projection = new String[] {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TITLE
            };
            String selection = null;
            String[] selectionArgs = null;

            Cursor cursor = mCurrentActivity.getApplicationContext().getContentResolver().query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );
            // try-with-resources closes the cursor after the loop, even if a column lookup throws.
            try (cursor) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int authorColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    int duration = cursor.getInt(durationColumn);
                    String author = cursor.getString(authorColumn);
                    String album = cursor.getString(albumColumn);
                    String title = cursor.getString(titleColumn);
                    data.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id) + "," + author + "," + album + "," + title + "," + (float)(duration) / 1000.0f );
                }
            }
        }

        if (data.size() > 0) {
            String[] ret = new String[data.size()];
            for(int i=0; i<data.size(); i++) {
                ret[i] = data.get(i);
            }
            return ret;
        }
        return null;
    }
    /**
     * Copies the source file into the public Pictures directory under the album folder. The copy
     * keeps the source's name unless newName is non-empty. A media scanner broadcast then makes
     * the copy visible to gallery apps. It returns false with no activity or if any step of the
     * copy throws.
     */
    public static boolean addFileToGallery(String src_path, String newName, String album) {
        NutsAndroidActivity activity = mCurrentActivity;
        if(activity == null)
            return false;

        boolean ret = false;
        File pathIn = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File src = new File(src_path);
        File dstFolder = new File(pathIn, album);
        dstFolder.mkdirs();
        File dst = new File(dstFolder, newName.length() > 0 ? newName : src.getName());
        FileChannel inChannel;
        FileChannel outChannel;
        FileInputStream inStream;
        FileOutputStream outStream;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst.getAbsolutePath());
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // Transfers the whole source, from position 0 for its full size, in one call.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            outChannel.close();
            inChannel.close();
            inStream.close();
            outStream.close();
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(dst));
            mCurrentActivity.sendBroadcast(scanFileIntent);
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Content URIs are opened through the resolver, and anything else is treated as a file path.
     * The result is [title, album, artist], with artist falling back to album artist. Any entry
     * may be null, and the whole array is null if the data source cannot be set.
     */
    public static String[] getFileMetadata(String path) {
        String ret[] = null;
        try {
            MediaMetadataRetriever m_meta = new MediaMetadataRetriever();
            if(path.startsWith("content://")) {
                Uri u = Uri.parse(path);
                m_meta.setDataSource(mCurrentActivity.getApplicationContext(), u);
            }
            else {
                m_meta.setDataSource(path);
            }
            ret = new String[3];
            ret[0] = m_meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            ret[1] = m_meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            ret[2] = m_meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if(ret[2] == null)
                ret[2] = m_meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            m_meta.release();
        }catch(Exception e){
            Log.e(TAG, "getFileMetadata, exception: " + e.getMessage());
        }
        return ret;
    }
    /**
     * Returns the embedded picture bytes. The result is null when there is none or on an
     * exception.
     */
    public static byte[] getFileMetadataImage(String path) {
        try {
            MediaMetadataRetriever m_meta = new MediaMetadataRetriever();
            if(path.startsWith("content://")) {
                Uri u = Uri.parse(path);
                m_meta.setDataSource(mCurrentActivity.getApplicationContext(), u);
            }
            else {
                m_meta.setDataSource(path);
            }
            byte[] picture = m_meta.getEmbeddedPicture();
            m_meta.release();
            return picture;
        }catch(Exception e){
            Log.e(TAG, "getFileMetadataImage, exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Splits the pattern on '*' and requires each piece to appear in order, searching only after
     * the end of the previous match. For example, "song*.mp3" against "song01.mp3" finds "song",
     * then ".mp3" in "01.mp3", and matches. Neither end is anchored, so "mysong.mp3.bak" matches
     * too. Both "*" and the empty pattern match every name.
     */
    private static boolean wildcardCheck(String path, String wildcard) {
        String parts[] = wildcard.split("\\*");
        int index_compare = -1;
        for(String p : parts) {
            index_compare = path.indexOf(p);
            if(index_compare == -1) {
                return false;
            }
            path = path.substring(index_compare + p.length());
        }

        return true;
    }
    /**
     * First tries the path as an asset folder and falls back to the file system only when that
     * lists nothing. The result keeps the length of the unfiltered listing, with filtered-out
     * slots left null at the end, so callers must stop at the first null. It is null when neither
     * source lists anything.
     */
    public static String[] getFilesOrDirs(String path, String wildcard, boolean dirs) {
        String files[] = null;
        int count = 0;
        try {
            files = mCurrentActivity.getAssets().list(path);
        }catch(Exception e){
        }
        count = files != null ? files.length : 0;

        //Not an asset
        if(count == 0) {
            files = null;
            File file_obj = new File(path);
            File[] file_list = file_obj != null ? file_obj.listFiles() : null;
            count = file_list != null ? file_list.length : 0;
            if(count > 0) {
                int real_count = 0;
                String file_list_string[] = new String[count];
                for (File file : file_list) {
                    String fname = file.getName();
                    if(!wildcardCheck(fname, wildcard)) {
                        continue;
                    }
                    // File system entries are kept only when their directory status matches the
                    // dirs flag.
                    if((!file.isDirectory() && dirs) || (file.isDirectory() && !dirs)) {
                        continue;
                    }
                    file_list_string[real_count++] = fname;
                }
                files = file_list_string;
            }
        }
        else {
            int real_count = 0;
            String file_list_string[] = new String[count];
            for (String file : files) {
                if(!wildcardCheck(file, wildcard)) {
                    continue;
                }
                // Asset listings carry no type, so a name containing '.' is treated as a file and
                // one without a '.' as a directory.
                if((file.contains(".") && dirs) || (!file.contains(".") && !dirs)) {
                    continue;
                }
                file_list_string[real_count++] = file;
            }
            files = file_list_string;
        }
        return files;
    }
}
