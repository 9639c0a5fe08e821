/*
 * Follows the media session of a chosen music player through the system media session service. It
 * forwards the session's track metadata, album art and playback position to native code, and sends
 * the session transport commands. startTracking records the preferred player, then on the UI
 * thread registers a session listener and starts a polling timer. Both the listener and the
 * initial lookup pick a controller with chooseMediaController and push its metadata through
 * fetchCurrent. All state is static and shared by the listener, the timer and controlMusic:
 * mController is the current target, and a non-null mediaSessionManager marks tracking as active.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import compat.Camera2Helper;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class NutsMusicTracker2 {
    private static final String TAG = "NUTS-MUSIC2";
    private static int LOG = 0;
    /**
     * Preferred player, stored by startTracking before any controller is chosen; with this default
     * value chooseMediaController takes the first of several sessions.
     */
    private static int mPlayerId = NutsMusicTracker.PLAYERID_OTHER;
    /**
     * Last seen playback position in milliseconds as reported by PlaybackState; each timer tick
     * compares the new position with it to spot a track change.
     */
    private static long mPlaybackPosition;
    private static MediaController mController;
    private static MediaSessionManager mediaSessionManager;
    private static ComponentName componentName;
    private static MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener;

    /**
     * Picks one controller from the active sessions. A single session is taken whatever its
     * package; with several, the choice follows mPlayerId. For Spotify or Poweramp the first
     * session whose package name contains the matching substring wins, and if none matches the
     * result is null rather than another session, so nothing is tracked until the next session
     * change. An empty list, or an API level below 21, also gives null.
     */
    private static MediaController chooseMediaController(List<MediaController> controllers) {
        MediaController controller = null;
        if (Build.VERSION.SDK_INT >= 21) {
            if (LOG == 1) {
                Log.d(TAG, "chooseMediaController: controllers list size = " + controllers.size());
                for (MediaController mc : controllers) {
                    Log.d(TAG, "chooseMediaController: controller: " + mc.getPackageName());
                }
            }
            if (controllers.size() == 1) {
                controller = controllers.get(0);
            }
            else if (controllers.size() > 0) {
                switch (mPlayerId) {
                    case NutsMusicTracker.PLAYERID_SPOTIFY:
                        // Prefer spotify
                        for (MediaController mc : controllers) {
                            if (mc.getPackageName().contains("spotify")) {
                                controller = mc;
                                break;
                            }
                        }
                        break;
                    case NutsMusicTracker.PLAYERID_POWERAMP:
                        // Prefer the maxmpz player
                        for (MediaController mc : controllers) {
                            if (mc.getPackageName().contains("maxmpz")) {
                                controller = mc;
                                break;
                            }
                        }
                        break;
                    default:
                        // Any other player id takes the first session in the order the system
                        // lists them.
                        controller = controllers.get(0);
                        break;
                }
            }
            if (LOG == 1) {
                Log.d(TAG, controller != null ? "chooseMediaController: controller = " + controller.getPackageName() : "chooseMediaController: Not Found");
            }
        }
        return controller;
    }

    /**
     * Returns 1 when the controller reports playing after play, pause or togglepause, 2 when it
     * reports paused, and 3 otherwise, including below API 21, with no controller or no playback
     * state, for next, previous and unknown params.
     */
    public static int controlMusic(String param) {
        if (LOG == 1) {
            Log.d(TAG, "controlMusic: enter, param: " + param);
        }
        int result = NutsMusicTracker.PLAYERSTATUS_STOPPED;

        if (Build.VERSION.SDK_INT >= 21) {
            // Only play, pause and togglepause report the resulting playback state
            boolean checkState = false;

            if (param.equals("play")) {
                if (LOG == 1) Log.d(TAG, "controlMusic: param is play");
                if (mController != null) {
                    mController.getTransportControls().play();
                    checkState = true;
                }
            } else if (param.equals("pause")) {
                if (LOG == 1) Log.d(TAG, "controlMusic: param is pause");
                if (mController != null) {
                    mController.getTransportControls().pause();
                    checkState = true;
                }
            } else if (param.equals("togglepause")) {
                if (LOG == 1) Log.d(TAG, "controlMusic: param is togglepause");
                if (mController != null) {
                    // getPlaybackState is null for a session that has not published a state yet;
                    // only a paused session is told to play.
                    if (mController.getPlaybackState() != null && mController.getPlaybackState().getState() == PlaybackState.STATE_PAUSED) {
                        mController.getTransportControls().play();
                    } else {
                        mController.getTransportControls().pause();
                    }
                    checkState = true;
                }
            } else if (param.equals("next")) {
                if (mController != null) {
                    mController.getTransportControls().skipToNext();
                }

            } else if (param.equals("previous")) {
                if (mController != null) {
                    mController.getTransportControls().skipToPrevious();
                }
            }

            // The state is read right after the command is sent, so the result is whatever state
            // the session reports at that moment.
            if (checkState && mController != null && mController.getPlaybackState() != null) {
                if (mController.getPlaybackState().getState() == PlaybackState.STATE_PAUSED) {
                    result = NutsMusicTracker.PLAYERSTATUS_PAUSED;
                }
                else if (mController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                    result = NutsMusicTracker.PLAYERSTATUS_PLAYING;
                }
            }

            if (LOG == 1) Log.d(TAG, "controlMusic: done");
        }
        return result;
    }

    private static void createReceiver() {
        if (LOG == 1) Log.d(TAG, "createReceiver");

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Context context = NutsActivityContainer.getActivity();
                // Sessions are queried on behalf of the app's notification listener component; if
                // notification access is not granted, the system throws a SecurityException that
                // ends up in the catch below.
                componentName = new ComponentName(context, RDNotificationService.class);
                sessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                    @Override
                    public void onActiveSessionsChanged(List<MediaController> controllers) {
                        Log.d(TAG, "onActiveSessionsChanged: session is changed");
                        mController = chooseMediaController(controllers);
                        if (mController != null) {
                            fetchCurrent();
                            // Reset after fetchCurrent so that the next timer tick cannot read a
                            // smaller position as a track change and fetch the same metadata
                            // again.
                            mPlaybackPosition = 0;
                        }
                    }
                };
                mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
                mediaSessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener, componentName);
                // The current list is read once so that a player already running is picked up
                // without waiting for a change callback.
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(componentName);
                mController = chooseMediaController(controllers);
                if (mController != null) {
                    fetchCurrent();
                    mPlaybackPosition = 0;
                }
            } catch (Exception e) {
                Log.e(TAG, "MusicTracker: Exception in createReceiver: " + e.toString());
                // Tracking stays off, so no timer starts and a later startTracking tries again.
                mediaSessionManager = null;
            }
        }
    }

    private static void fetchCurrent() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (mController != null) {
                MediaMetadata metadata = mController.getMetadata();
                if (metadata != null) {
                    // Each field starts empty and is read in its own try, so one failing getter
                    // leaves only that field empty while the others are still sent.
                    String track = "", artist = "", album = "", title = "";
                    try {
                        track = String.valueOf(MediaCompat.getTrackNumber(metadata));
                    } catch (Exception e) {
                    }
                    try {
                        artist = MediaCompat.getArtist(metadata);
                    } catch (Exception e) {
                    }
                    try {
                        album = MediaCompat.getAlbum(metadata);
                    } catch (Exception e) {
                    }
                    try {
                        title = MediaCompat.getTitle(metadata);
                    } catch (Exception e) {
                    }
                    long durat = 0;
                    try {
                        durat = Camera2Helper.getDuration(metadata);
                    } catch (Exception e) {

                    }
                    PlaybackState playbackState = mController.getPlaybackState();
                    if (playbackState != null) {
                        // The position is recorded here, although both callers that react to a new
                        // session reset it to zero afterwards.
                        mPlaybackPosition = playbackState.getPosition();
                    }
                    // The duration is divided by 1000 and truncated to int, so 215400 becomes 215.
                    NutsMusicTracker.postMediaChange(track, artist, album, title, (int) (durat / 1000));
                    Bitmap bitmap = null;
                    try {
                        bitmap = Camera2Helper.getAlbumArt(metadata);
                    } catch (Exception e) {
                    }
                    if (bitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The art is sent as JPEG at quality 100, with width and height passed as
                        // 0; the byte array holds the whole encoded image.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        nutsMusicTrackAlbumArtUpdated(0, 0, byteArray);
                    }
                    else {
                        // Without art, null is still sent, so each fetch that finds metadata ends
                        // with exactly one album art call.
                        nutsMusicTrackAlbumArtUpdated(0,0,null);
                    }
                }
            }
        }
    }

    public static void startTracking(final int  playerid) {
        // Stored before posting so the controller choice made on the UI thread uses the new id.
        // Calling again while tracking only changes this value, because the receiver is built only
        // when mediaSessionManager is null.
        mPlayerId = playerid;
        Activity activity = NutsActivityContainer.getActivity();

        // The receiver and timer are set up on the UI thread, whose looper then drives the
        // CountDownTimer callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LOG == 1) Log.d(TAG, "startTracking: enter, playerid=" + mPlayerId);

                if (mediaSessionManager == null) {
                    createReceiver();
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (mediaSessionManager != null) {
                            // Ticks about once a second for five seconds. onFinish starts the
                            // timer again while mediaSessionManager is non-null, so polling goes
                            // on until stopTracking clears it.
                            new CountDownTimer(5000, 1000) {
                                public void onFinish() {
                                    if (mediaSessionManager != null) {
                                        this.start();
                                    }
                                }

                                public void onTick(long millisUntilFinished) {
                                    if (mController != null) {
                                        PlaybackState playbackState = mController.getPlaybackState();
                                        if (playbackState != null) {
                                            long pos = playbackState.getPosition();
                                            if (pos < 0) {
                                                pos = 0;
                                            }
                                            // A position that moved backwards while still above
                                            // zero is taken as a new track or a seek back. For
                                            // example, a stored 180000 followed by 2000 triggers
                                            // fetchCurrent, while a position of exactly 0 does
                                            // not.
                                            if ((pos > 0) && (pos < mPlaybackPosition)) {
                                                fetchCurrent();
                                            }
                                            mPlaybackPosition = pos;
                                            // Every tick that finds a playback state forwards the
                                            // position, even when it has not changed.
                                            nutsMusicTrackPositionChanged(pos);
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                }

                if (LOG == 1) Log.d(TAG, "startTracking: done");
            }
        });
    }

    public static void stopTracking() {
        // Cleared at once on the calling thread, so controlMusic and the remaining timer ticks
        // stop using the session before the posted unregister runs.
        mController = null;

        Activity activity = NutsActivityContainer.getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (LOG == 1) Log.d(TAG, "stopTracking: enter");
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            if (mediaSessionManager != null) {
                                mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
                                sessionsChangedListener = null;
                                // With the manager null, the timer's next onFinish does not
                                // restart it, and a later startTracking builds a fresh receiver.
                                mediaSessionManager = null;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "MusicTracker: Exception in stopTracking: " + e.toString());
                        }
                    }
                    if (LOG == 1) Log.d(TAG, "stopTracking: done");
                }
            });
    }
    /**
     * Implemented in native code; it receives the position in milliseconds as given by
     * PlaybackState, with negatives already clamped to 0.
     */
    private static native void nutsMusicTrackPositionChanged(long pos);
    private static native void nutsMusicTrackAlbumArtUpdated(int width, int height, byte[] image);
}
