/*
 * Hosts a native rendering library inside one Android activity and serves as its bridge to
 * platform features such as preferences, notifications, sharing, web popups, network binding,
 * battery level and update installs. The native library is loaded when the class loads. Native
 * code receives headset, charging, notification and message events through the static native
 * methods. onCreate registers the instance with NutsActivityContainer, requests permissions,
 * configures the window and creates the shared static frame view. The later lifecycle callbacks
 * forward pause, resume, focus and receiver registration to that view and to the two receivers,
 * and onDestroy clears the registration.
 */
package com.calvivel.nuts.androidframe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class NutsAndroidActivity extends Activity 
{
	private static final   String						TAG								= "NUTS";
	/**
	 * Debug switch: only the value 1 turns on the Log calls and lifecycle toasts guarded
	 * throughout the class, and being static it covers every instance.
	 */
	private static         int							LOG								= 0;		

	/**
	 * Static, so it outlives any single instance; it stays null until onCreate creates it, which
	 * is why the lifecycle methods check it before use.
	 */
	private static         NutsAndroidFrameView			mView							= null;
	/**
	 * Request code matched in onActivityResult to clear NutsBluetooth's pending-activation flag.
	 */
	private static final int BLUETOOTH_ACTIVATE_CODE       = 245344;

	/**
	 * Non-null exactly while the service is considered started, so repeated start or stop calls
	 * act only once.
	 */
	private Intent								        mNotificationService;
	/**
	 * Created in onCreate; onResume and onStop call into them without null checks, so they must
	 * exist before those callbacks run.
	 */
	private RealDashHeadsetReceiver			            mHeadsetReceiver;
	private RealDashChargerReceiver			            mChargerReceiver;

	static
	{
		// Runs when the class loads, before any native method below can be called; a missing
		// library fails class loading.
		System.loadLibrary(Global.app_name);
	}

	/**
	 * Reads from the file named getBundleId() + ".Settings", the same file used by the other three
	 * accessors; a missing key or any exception, such as the key holding a non-int value, yields
	 * defaultValue.
	 */
	public int getSharedPreferencesValue(String keyName, int defaultValue)
	{
		try
		{
			SharedPreferences prefs = getSharedPreferences(getBundleId() + ".Settings", Context.MODE_PRIVATE);

			if (prefs != null)
				defaultValue = prefs.getInt(keyName, defaultValue);
		}
		catch (Exception e){}

		return defaultValue;
	}

	/**
	 * apply() queues the write asynchronously, and any failure is silently dropped.
	 */
	public void setSharedPreferencesValue(String keyName, int value)
	{
		try
		{
			SharedPreferences prefs = getSharedPreferences(getBundleId() + ".Settings", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(keyName, value);
			editor.apply();
		}
		catch (Exception e){}
	}

	/**
	 * Same fallback rules as the int overload, but for string values.
	 */
	public String getSharedPreferencesValue(String keyName, String defaultValue)
	{
		try
		{
			SharedPreferences prefs = getSharedPreferences(getBundleId() + ".Settings", Context.MODE_PRIVATE);

			if (prefs != null)
				defaultValue = prefs.getString(keyName, defaultValue);
		}
		catch (Exception e){}

		return defaultValue;
	}

	public void setSharedPreferencesValue(String keyName, String value)
	{
		try
		{
			SharedPreferences prefs = getSharedPreferences(getBundleId() + ".Settings", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(keyName, value);
			editor.apply();
		}
		catch (Exception e){}
	}

	public static String getBundleId()
	{
        return RDBundleID.bundleId;
	}
	
	public static NutsAndroidFrameView getView()
	{
		return mView;
	}

	private boolean isFullscreen()
	{
		// A missing key reads as 0, so the activity is fullscreen unless ShowTitleBar was stored
		// as non-zero.
		return getSharedPreferencesValue("ShowTitleBar", 0) == 0 ? true : false;
	}

	/**
	 * Called from onCreate, on focus gain and after the delayed visibility callback; it only ever
	 * sets the immersive flags and never clears them when not fullscreen.
	 */
	private void setViewFlags()
	{
		if (mView != null)
		{
			if (isFullscreen())
			{
				mView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LOW_PROFILE |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
	}
	
	/**
	 * Creates a Toast, so it is reached from other threads only through showMessage2's UI-thread
	 * post.
	 */
	private void showMsg(String msg)
	{
		if (LOG == 1) Log.d(TAG, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Implemented in the library loaded by the static block; all four are static, so no activity
	 * instance is passed.
	 */
	private static native void realdashHeadsetChanged(int state);
	private static native void realdashChargingChanged(int state);
	private static native void nutsNotification(String channelId, String title, String text);
	private static native void nutsShowMessage(String message);

	/**
	 * The null check keeps a second call from starting the service again; exceptions are only
	 * logged, leaving the field null.
	 */
	private void startNotificationService()
	{
		try
		{
			if (mNotificationService == null)
			{
				mNotificationService = new Intent(this, RDNotificationService.class);
				startService(mNotificationService);
			}
		}
		catch (Exception e)
		{
			if (LOG == 1) Log.e(TAG, "Exception on starting RDNotificationService: " + e);
		}
	}

	/**
	 * Clearing the field after stopService lets a later startNotificationService start it again.
	 */
	private void stopNotificationService()
	{
		try
		{
			if (mNotificationService != null)
			{
				stopService(mNotificationService);
				mNotificationService = null;
			}
		}
		catch (Exception e)
		{
			if (LOG == 1) Log.e(TAG, "Exception on stopping RDNotificationService: " + e);
		}
	}

	public int getBatteryLevel()
	{
		// Stays 1.0 if anything below throws, so a failure reports 100.
		float batteryLevel = 1.0f;

		try
		{
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver registers nothing and just returns the sticky battery intent.
			Intent batteryStatus = registerReceiver(null, ifilter);
	
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
	
			// calc battery percentage
			batteryLevel = (float) level / (float) scale;
	
			// add 100% while plugged in
			if (plugged > 0)
				batteryLevel += 1.0f;
		}
		catch (Exception e) {}

		return (int) (batteryLevel * 100.0f);
	}

	/**
	 * Passes state unchanged to native code; the same holds for chargingChanged below.
	 */
	public void headsetChanged(int state)
	{
		// send the info to native code
		realdashHeadsetChanged(state);
	}

	public void chargingChanged(int state)
	{
		// send info to native code
		realdashChargingChanged(state); 
	}

	/**
	 * Creates the notification channel on API 26 and later and posts message on it under
	 * notificationId, with the app's icon. Any failure is swallowed.
	 */
	public void showNotification(int notificationId, String message)
	{
		try
		{
			// The decimal id doubles as channel id and name, so every notification id gets its own
			// channel, e.g. 887799 becomes "887799".
			String channelId = String.valueOf(notificationId);

			// create channel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);

				// Only this id gets a channel with sound, lights and vibration turned off.
				if (notificationId == 887799)
				{
					channel.setSound(null, null);
					channel.enableLights(false);
					channel.setLightColor(Color.BLUE);
					channel.enableVibration(false);
				}

				channel.setDescription("RealDash notifications");

				NotificationManager notificationManager = getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
				// Reposting with the same id replaces the earlier notification; below API 26 this
				// whole block is skipped and nothing is posted.
				notificationManager.notify(notificationId, new Notification.Builder(this, channelId).setSmallIcon(getApplicationInfo().icon).setContentText(message).build());
			}
	    }
		catch (Exception e){}
	}

	public void showNotificationHaxxor(String msgId, String msg1, String msg2)
	{
		// Forwards the three strings to native code as channel id, title and text.
		nutsNotification(msgId, msg1, msg2);
	}

	public void cancelNotification(int notificationId)
	{
		try
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		}
		catch (Exception e){}
	}

	public void bindNetworkToWiFi(boolean bind)
	{
		// Below API 23 the call does nothing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			try
			{
				ConnectivityManager cm  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	
				if (bind == true)
				{
					// bind us to the WiFi network
					Network[] networks = cm.getAllNetworks();
	
					// Binds to the first network reported as Wi-Fi and stops; with none found the
					// process binding is left as it was, and a null NetworkInfo throws into the
					// catch below.
					for (Network network : networks)
					{                    
						NetworkInfo info = cm.getNetworkInfo(network);
						
						if (info.getType() == ConnectivityManager.TYPE_WIFI)
						{
							AndroidApiCompat.bindProcessToNetwork(cm, network);
							break;
						}
					}
				}
				else
				{
					// unbind us from the network
					AndroidApiCompat.unbindProcessFromNetwork(cm);
				}
			}
			catch (Exception e)
			{
				if (LOG == 1) Log.e(TAG, "AndroidActivity: Exception in bindNetworkToWiFi: " + e.toString() );  
			}
		}
	}

	public String getAPKExpansionFilename()
	{
		return "";
	}

	public void shareText(String title, String subject, String text, String imgBuffInfo)
	{ 
		Intent share_intent;

		share_intent = new Intent(android.content.Intent.ACTION_SEND);

		// Any string longer than three characters is treated as an image path for MediaStore; e.g.
		// "abc" takes the text branch.
		if (imgBuffInfo.length() > 3)
		{
			String path = null;

			try
			{
				// insert the image into the media store
				path = MediaStore.Images.Media.insertImage(getContentResolver(), imgBuffInfo, title, null);
			}
			catch (Exception e) {}

			// If insertion failed, the intent is still launched but carries no type and no extras.
			if (path != null)
			{
				Uri screenshotUri = Uri.parse(path);
				share_intent.setType("image/jpeg");
				share_intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				share_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				share_intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			}
		}
		else
		{
			// share text
			share_intent.setType("text/plain");
			share_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			share_intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		}

		// launch
		startActivity(Intent.createChooser(share_intent, title));
	}
	
	public void installUpdate(final String updateApkFile)
	{
		// Posted to the UI thread so callers on other threads can trigger the install.
		runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
				// start the APK installation
				Intent intent = new Intent( Intent.ACTION_VIEW );
				Uri data;  

				File file = new File(updateApkFile);
				Context context = getApplicationContext();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
				{
					// From API 24 a content URI from the FileProvider with authority packageName +
					// ".provider" is used, and read permission is granted to the installer.
					data =  FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
					// setFlags replaces all flags, so it has to come before addFlags below or the
					// new-task flag would be lost.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				else
				{
					data =  Uri.fromFile(file);
				}

				intent.setDataAndType(data,"application/vnd.android.package-archive" );
				// Started from the application context, so it needs a task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity( intent );
    		}
    	});
	}
	
	public void startEnvironmentSensors(boolean start)
	{
	}		

	public void commitStringToSharedPrefs(String key, String value)
	{
		// Uses a file whose name is that literal string, separate from the ".Settings" file, so
		// values written here are not seen by getSharedPreferencesValue.
		SharedPreferences preferences = getSharedPreferences( "R.string.preference_file_key", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value );
		editor.apply();
	}
	
	public String getStringFromSharedPrefs(String key)
	{
		SharedPreferences preferences = getSharedPreferences( "R.string.preference_file_key", Context.MODE_PRIVATE );
		// Returns an empty string for a missing key.
		return preferences.getString(key, "");
	}
	
	public void openWebPopup(final String link)
	{
        // The dialog and WebView must be built on the UI thread, hence the post.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
        		openWebPopup2(link);
            }
        });
	
	}
	
	public void openAppRating()
	{
		runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
				// Not wrapped in try/catch, unlike openNavigator.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    		}
    	});
	}
	
	public void openNavigator(String url)
	{
		try
		{
			// Example: "Main St" becomes "google.navigation:q=Main St"; null or empty becomes just
			// "google.navigation".
			if ( (url!=null) && (url.length() > 0) )
				url = "google.navigation" +  ":q=" + url;
			else url = "google.navigation";
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Restricts the intent to that package; if it is missing, startActivity throws and the
			// catch swallows it.
			intent.setPackage("com.google.android.apps.maps");
			startActivity(intent);
		}
		catch (Exception e){}
	}	
	
	/**
	 * Must run on the UI thread, which openWebPopup ensures; it shows the page in a full-screen
	 * translucent dialog with JavaScript on.
	 */
	public void openWebPopup2(final String mcHttpLink2)
	{
			Dialog builder = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
          builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
          WebView webView = new WebView(this);
          webView.getSettings().setJavaScriptEnabled(true);
          final Activity activity = this;
          webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress)
                {
                    // WebView progress runs 0–100 while Activity.setProgress expects 0–10000,
                    // hence the factor of 100.
                    activity.setProgress(progress * 100);
                }
              });
          webView.loadUrl(mcHttpLink2);
          webView.setWebViewClient(new android.webkit.WebViewClient() 
          {
            @SuppressWarnings("deprecation")
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
             {
                 // Returning true after loading keeps every followed link inside this WebView
                 // instead of handing it to another app.
                 view.loadUrl(url);
                 return true;
             }
          });
          
          builder.setContentView(webView);
          
    		Window window = builder.getWindow();
    		WindowManager.LayoutParams wlp = window.getAttributes();
    		wlp.gravity = Gravity.CENTER;
    		window.setAttributes(wlp);

          // Applied after setContentView so the dialog window fills the screen.
          builder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
          builder.show();
    }

    public void watchYoutubeVideo(String id)
	{
	    try
		{
			// The argument is parsed as a complete URI, not combined with any base address, so
			// callers pass the full link.
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(id));
	        startActivity(intent);
	    }
	    catch (Exception e){}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (LOG == 1)
		{
			Log.d(TAG, "AndroidActivity: onCreate");
			Toast.makeText(getApplicationContext(), "onCreate", Toast.LENGTH_SHORT).show();
		}

		// set us as the current activity
		NutsActivityContainer.setActivity(this);

		if (NutsActivityContainer.getActivity() == null)
			return;

		// request permissions
		NutsActivityContainer.requestAppPermissions(	true,

														android.Manifest.permission.READ_EXTERNAL_STORAGE,
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE,

														android.Manifest.permission.WAKE_LOCK,
														android.Manifest.permission.VIBRATE,

														android.Manifest.permission.INTERNET,
														android.Manifest.permission.ACCESS_NETWORK_STATE,

														android.Manifest.permission.BLUETOOTH,
														android.Manifest.permission.BLUETOOTH_ADMIN,

														"android.permission.BLUETOOTH_CONNECT",
														"android.permission.BLUETOOTH_SCAN",

														android.Manifest.permission.ACCESS_WIFI_STATE,
														android.Manifest.permission.CHANGE_WIFI_STATE,
														android.Manifest.permission.CHANGE_NETWORK_STATE,

														android.Manifest.permission.MODIFY_AUDIO_SETTINGS);

		// start notification service
		startNotificationService();

		// init the file picker class
        NutsFilePicker.initialize("RealDash");

		// create headset and charger receivers
        mHeadsetReceiver  = new RealDashHeadsetReceiver();
        mChargerReceiver  = new RealDashChargerReceiver();

        // find android api version
		int androidApiLevel = android.os.Build.VERSION.SDK_INT;

		// Has to precede setContentView; requesting window features after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();

		int wflags = 0;

		boolean useWake = getSharedPreferencesValue("UsePowerReceiver", 0) != 0;

		// Chosen from the stored UsePowerReceiver value, default 0, which leaves wflags at 0.
		if (useWake)
		{
			// enable screen wakeup on powerbutton click
			if (androidApiLevel >= 27)
			{
				// require some fancy API 27 calls
				LockScreenCompat.enableShowWhenLocked(this);
				LockScreenCompat.enableTurnScreenOn(this);

				// From API 27 show-when-locked and turn-screen-on go through LockScreenCompat, so
				// only the keyguard flag remains a window flag.
				wflags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			}
			else
			{
				wflags =	WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			}
		}

		if (isFullscreen())
		{
			// enable display cutout (if the screen actually is displaying one)
			if (androidApiLevel >= 28)
				DisplayCutoutCompat.enableDisplayCutoutMode(window.getAttributes());
		}
		else
		{
			// The theme is set before setContentView so it applies to the view created below.
			setTheme(android.R.style.Theme_Black);
		}

		// With wflags 0 the mask is 0 too, so no window flag changes.
		window.setFlags(wflags, wflags);

		// create the OpenGLES Surface we will render to
		mView = new NutsAndroidFrameView(getApplication(), this); 
		setContentView(mView);

		setViewFlags();

		mView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// re-apply the fullscreen flags after a short delay
				ValueAnimator delay = ValueAnimator.ofInt(1, 3000);
				delay.setDuration(3000);
				delay.addListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						setViewFlags();
					}
				});	
				delay.start();
			}
		});
	}
	
	@Override
	public void onStart()
	{
		if (LOG == 1)
		{
			Log.d(TAG, "AndroidActivity: onStart");
			Toast.makeText(getApplicationContext(), "onStart", Toast.LENGTH_SHORT).show();
		}

		// notify the view that we are starting
		if (mView != null)
			mView.onFocusChanged(1);

	    super.onStart();
	}

	// force the fullscreen flags to be set
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus)
			setViewFlags();
	}

	@Override
	public void onPause()
	{
		if (LOG == 1)
		{
			Log.d(TAG, "AndroidActivity: onPause");
			Toast.makeText(getApplicationContext(), "onPause", Toast.LENGTH_SHORT).show();
		}
	    // The superclass is paused first and the view after; onResume calls them in the opposite
	    // order.
	    super.onPause();

		// notify the view that we are pausing
		if (mView != null)
			mView.onPause();
	}

	@Override
	public void onResume()
	{
		if (LOG == 1)
		{
			Log.d(TAG, "AndroidActivity: onResume");
			Toast.makeText(getApplicationContext(), "onResume", Toast.LENGTH_SHORT).show();
		}
		
	    super.onResume ();

		// Runs on every resume, whatever UsePowerReceiver holds.
		if (android.os.Build.VERSION.SDK_INT >= 27)
		{
			// require some fancy API 27 calls
			LockScreenCompat.enableTurnScreenOn(this);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		// Registration here pairs with the onStop calls, so the receivers are active only between
		// resume and stop.
		mHeadsetReceiver.onResume(this);
		mChargerReceiver.onResume(this);

	    if (mView != null)
	    	mView.onResume();
	}

	@Override
	public void onStop()
	{
		if (LOG == 1)
		{
			Log.d(TAG, "AndroidActivity: onStop");
			Toast.makeText(getApplicationContext(), "onStop", Toast.LENGTH_SHORT).show();
		}

		mHeadsetReceiver.onStop(this);
		mChargerReceiver.onStop(this);

		// notify the view that we are stopping
		if (mView != null)
			mView.onFocusChanged(0);

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		if (LOG == 1)
		{
			Log.d(TAG, "AndroidActivity: onDestroy");
			Toast.makeText(getApplicationContext(), "onDestroy", Toast.LENGTH_SHORT).show();
		}

		// stop notification service
		stopNotificationService();

	    // The container is cleared only after the superclass has finished destroying.
	    super.onDestroy();

	    // No longer the active activity; null the reference
		NutsActivityContainer.setActivity(null);
	}

	@Override
	public void onBackPressed()
	{
	    // NOTE: do nothing
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// No case has a body, so keyboard changes reach only the superclass handling.
		switch (newConfig.keyboard)
		{
			case Configuration.KEYBOARD_12KEY:
			case Configuration.KEYBOARD_NOKEYS:
			case Configuration.KEYBOARD_QWERTY:
		}		        
   	}

	public boolean isNotificationListenerAllowed()
	{
		// check if we are allowed to "read" notifications
		try
		{
			// The setting lists enabled listener components as one string, so a plain substring
			// match on the package name is used.
			String enabledListeners = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
			String packageName = this.getApplicationContext().getPackageName();

			return enabledListeners.contains(packageName);
		}
		catch(Exception er)
		{
			// Any failure, including a null setting string making contains throw, reports true.
			return true;
		}
	}

	public void showNotificationListenerSettings()
	{
		try
		{
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			startActivity(intent);
		}
		catch (Exception e){}
	}

	public void showMessage(final String strMessage)
	{
        runOnUiThread(new Runnable()
        {
            public void run()
            {
				// Native code is called on the UI thread, not on the caller's thread.
				nutsShowMessage(strMessage);
            }
        });
	}

	public void showMessage2(final String strMessage)
	{
        runOnUiThread(new Runnable()
        {
            public void run()
            {
				// Shows a Java Toast rather than going through native code.
				showMsg(strMessage);
            }
        });
	}
			
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// the enable dialog answered: no request is pending any more
		if (requestCode == BLUETOOTH_ACTIVATE_CODE)
			NutsBluetooth.mBluetoothActivationRequested = 0;

		// handle edit result
		if (NutsActivityContainer.onActivityResult(requestCode, resultCode, data) == true)
			return;

		RealDashScreenCapture.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// The keyboard helper sees each key first; the return value still comes from default
		// processing.
		NutsKeyboard.handleKeyDown(keyCode, msg);
		return super.onKeyDown(keyCode, msg);
	}   

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		NutsKeyboard.handleKeyUp(keyCode, msg);
		return super.onKeyUp(keyCode, msg);
	}   
}
