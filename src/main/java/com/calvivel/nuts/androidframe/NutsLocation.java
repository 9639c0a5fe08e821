/*
 * Runs GPS location updates and forwards each accepted fix to the native nutsLocationUpdate, while
 * keeping a numeric status that getStatus reports. startGps and stopGps share the static listener:
 * startGps returns early while one exists, and stopGps removes it on the UI thread and clears it.
 * The listener resends the last good location, with speed 0 and fix time 0, when a fix is rejected
 * or the provider drops out. When the provider is disabled it stops GPS and shows a dialog that
 * offers the location settings.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

public class NutsLocation {

	/**
	 * The permission is requested at most once per process; later startGps calls without
	 * permission only set GPS_STATUS_NO_PERMISSION.
	 */
	private static boolean askedLocationPermission = false;

	// Kept so that the location updates can be removed again in stopGps().
	private static LocationListener mLocationListener = null;

	private static final String TAG = "NUTS-LOCATION";
	private static final int LOG = 0;

	/**
	 * Status codes that getStatus returns.
	 */
	private static final int GPS_STATUS_NO_PERMISSION = 0;
	private static final int GPS_STATUS_RUNNING = 1;
	private static final int GPS_STATUS_NOT_AVAILABLE = 2;
	private static final int GPS_STATUS_UNINITIALIZED = 3;
	private static final int GPS_STATUS_PROVIDER_DISABLED = 4;
	private static final int GPS_STATUS_PROVIDER_ENABLED = 5;
	private static final int GPS_STATUS_LOOKING_FOR_A_FIX = 6;

	/**
	 * Written by startGps, stopGps and the listener callbacks.
	 */
	private static int status = GPS_STATUS_UNINITIALIZED;
	
	private native static void nutsLocationUpdate(float speed, double latitude, double longitude, double altitude, long fixTime);
	
	private static void createLocationListener() {

		mLocationListener = new LocationListener() {

			// Belongs to one listener instance, so a listener created after stopGps starts with no
			// previous location.
			private Location previousLocation = null;
			
            @Override
            public void onLocationChanged(Location location) {
            	
            	status = GPS_STATUS_RUNNING;
            	
            	// If we do not have a valid location, we try to use the previous one.
            	// Locations without accuracy or with an accuracy worse than 100 are refused.
            	if (location == null || !location.hasAccuracy() || location.getAccuracy() > 100f) {
            		// A rejected fix, for example one with accuracy 150, resends the last accepted
            		// position with speed 0 and fix time 0, or sends nothing if none was accepted
            		// yet.
            		if (previousLocation != null) {
            			nutsLocationUpdate(0f,previousLocation.getLatitude(), previousLocation.getLongitude(), previousLocation.getAltitude(), 0);
            		}
            		return;
            	}
            	
            	long fixTime = 0;
            	// For other providers fixTime stays 0, as in the resent updates.
            	if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            		fixTime = location.getTime(); // only use location.getTime() for GPS provider
            	}

				previousLocation = location;

				nutsLocationUpdate(location.getSpeed(), location.getLatitude(), location.getLongitude(), location.getAltitude(), fixTime);
            }

            @Override
            public void onProviderDisabled(String provider) {
            	
            	// Emit one last location update directly before switching off
            	if (previousLocation != null) {
            		nutsLocationUpdate(0f, previousLocation.getLatitude(), previousLocation.getLongitude(), previousLocation.getAltitude(), 0);
            	}
        		
            	// stopGps resets status to GPS_STATUS_UNINITIALIZED, so
            	// GPS_STATUS_PROVIDER_DISABLED must be set after it to remain visible.
            	stopGps();

            	status = GPS_STATUS_PROVIDER_DISABLED;

            	try {
					Activity activity = NutsActivityContainer.getActivity();
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
					dialogBuilder.setTitle("GPS is disabled");
					dialogBuilder.setCancelable(false);
					dialogBuilder.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								NutsActivityContainer.getActivity().startActivity(intent);
								// Status becomes enabled as soon as the settings screen starts,
								// not when the provider is actually turned on.
								status = GPS_STATUS_PROVIDER_ENABLED;
							} catch (Exception e) {}
						}
					});
					dialogBuilder.setNegativeButton("Don't use", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							status = GPS_STATUS_NOT_AVAILABLE;
						}
					});
					AlertDialog alert = dialogBuilder.create();
					alert.show();
            	} catch (Exception e) {}
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            	
            	// The parameter named status hides the static field, so the field is written as
            	// NutsLocation.status.
            	switch (status) {
            	
            		case LocationProvider.OUT_OF_SERVICE: // =0
            			NutsLocation.status = GPS_STATUS_LOOKING_FOR_A_FIX;
            			
                		// Use last location in order to show a valid position inside Nuts App
                		if (previousLocation != null) {
                			nutsLocationUpdate(0f, previousLocation.getLatitude(), previousLocation.getLongitude(), previousLocation.getAltitude(), 0);
                		}
            			break;
            			
            		// Status is left unchanged here; the next accepted fix sets
            		// GPS_STATUS_RUNNING.
            		case LocationProvider.AVAILABLE: // =2
            			
            			break;
            			
            		case LocationProvider.TEMPORARILY_UNAVAILABLE: // =1
            			NutsLocation.status = GPS_STATUS_LOOKING_FOR_A_FIX;
            			
                		// Use last location in order to show a position inside Nuts App 
                		if (previousLocation != null) {
                			nutsLocationUpdate(0f, previousLocation.getLatitude(), previousLocation.getLongitude(), previousLocation.getAltitude(), 0);
                		}
            			break;
            	}
            }

        };
	}
	
	public static int getStatus() {
		return status;
	}
	
	public static boolean isSupported() {
		return true;
	}
	
	public static void startGps() {

		// The listener already exists while GPS runs, so a repeated call registers no second
		// listener.
		if (mLocationListener != null) {
			return;
		}
		
		// Reset on every start, before the permission check picks the next status.
		status = GPS_STATUS_UNINITIALIZED;
		
		final String permissions[] = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

		final Activity activity = NutsActivityContainer.getActivity();

		// Permission request needed?
		if (!NutsActivityContainer.hasPermissions(permissions)) {
			// Without both location permissions no listener is created, and the call ends here.
			status = GPS_STATUS_NO_PERMISSION;
			if (!askedLocationPermission) {
				NutsActivityContainer.requestAppPermissions(false, permissions);
				askedLocationPermission = true;
			}
		} else {
			// Permission already available:
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Another startGps() call before this ran posted the same task; the
							// listener that the first one registered is kept.
							if (mLocationListener != null) {
								return;
							}
							LocationManager locationManager = (LocationManager) NutsActivityContainer.getActivity().getSystemService(Context.LOCATION_SERVICE);
							// The status is set to looking for a fix before registration; if
							// anything in this block throws, it becomes GPS_STATUS_NOT_AVAILABLE.
							status = GPS_STATUS_LOOKING_FOR_A_FIX;
							createLocationListener();
							// Asks for updates at least 1000 ms apart with no minimum distance.
							locationManager.requestLocationUpdates("gps", 1000, 0, mLocationListener);
						} catch (Exception e) {
							NutsLocation.status = GPS_STATUS_NOT_AVAILABLE;
						}
					}
				});
			}
		}
	}

	public static void stopGps() {

		// The status is reset even when no listener is registered.
		status = GPS_STATUS_UNINITIALIZED;

		if (mLocationListener == null) {
			return;
		}

		final Activity activity = NutsActivityContainer.getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						LocationManager locationManager = (LocationManager) NutsActivityContainer.getActivity().getSystemService(Context.LOCATION_SERVICE);
						locationManager.removeUpdates(mLocationListener);
					} catch (Exception e) {}

					// Cleared only after the updates are removed on the UI thread; until this
					// runs, startGps still sees the old listener and returns early.
					mLocationListener = null;
				}
			});
		}
	}
}
