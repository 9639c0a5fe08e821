/*
 * Connects Android music players with native code on releases below API 21, handing every call to
 * NutsMusicTracker2 on API 21 and later. startTracking stores a player id and registers a
 * broadcast receiver whose intent filter depends on that id. The receiver reads artist, album,
 * track and duration from player-specific extras and passes them through postMediaChange to the
 * native nutsMusicTrackChanged. controlMusic turns a text command into a player-specific
 * broadcast, service start or media key press, then returns a status constant. mPlayerId and
 * mReceiver are shared by all of these, and stopTracking clears the receiver so startTracking can
 * register again.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import util.NotificationActionHelper;

public class NutsMusicTracker {
    /**
     * Debug switch checked by every log call in the class. Only the value 1 turns logging on, so
     * the default 0 keeps it silent. It is not final, so it can be changed at run time.
     */
    private static  int LOG = 0;

    private static final String TAG = "NUTS-MUSIC";
    /**
     * Receiver used on the pre-21 path; null means none is held. startTracking builds and
     * registers one only while this is null, and stopTracking resets it to null.
     */
    private static BroadcastReceiver mReceiver = null;

    /**
     * Native entry point for track updates. postMediaChange always passes non-null strings.
     * startTracking calls it directly with empty strings and zero duration to clear the reported
     * track.
     */
    private static native void nutsMusicTrackChanged(String artist, String album, String track, int duration );
    /**
     * Turns null fields into empty strings and forwards only when artist, album or track has text.
     * Example: artist null, album "", track "Intro", duration 200 becomes ("", "", "Intro", 200)
     * and is forwarded. If all three are null or empty the update is dropped, so an empty update
     * arriving here never clears the native track.
     */
    public static void postMediaChange(String id, String artist, String album, String track, int duration) {
        if ( artist == null ) artist = "";
        if ( album == null ) album = "";
        if ( track == null ) track = "";
        if ( LOG == 1  ) Log.d(TAG, "MusicTracker::postMediaChange: track: " + track + ", length: " + duration);

        if ( artist.length() > 0 || album.length() > 0 || track.length() > 0 )
            nutsMusicTrackChanged(artist, album, track, duration);
    }

    /**
     * Sends a whole media key press, down then up, through the audio manager, then reports
     * success to the caller.
     */
    private static boolean postMediaKeyEvent(AudioManager audioManager, int keyCode) {
        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        audioManager.dispatchMediaKeyEvent(downEvent);
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return true;
    }

    /**
     * Accepts "play", "pause", "togglepause", "next" or "previous", matched exactly and
     * case-sensitively. Any other text sends nothing and returns PLAYERSTATUS_STOPPED. On the
     * pre-21 path a null argument throws NullPointerException at the first equals call. The
     * returned status is what the command is expected to cause, not a reading of the player, and
     * the route taken depends on mPlayerId.
     */
    public static int controlMusic(String parameters) {
        // On API 21 and later NutsMusicTracker2 handles the whole command and its result is
        // returned unchanged. Everything below runs only on older releases.
        if ( Build.VERSION.SDK_INT >= 21 ) {
            return NutsMusicTracker2.controlMusic(parameters);
        }

        if ( LOG == 1  ) Log.d(TAG, "controlMusic: enter, param: " + parameters + ", playerId: " + mPlayerId);
        // The audio manager comes from the container's current activity. It is used both to test
        // isMusicActive and to send media keys to players that have no dedicated route.
        Context context = NutsActivityContainer.getActivity();
        AudioManager audioManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE );
        Intent intent;
        ComponentName cn;

        // Unrecognised commands report the stopped status
        int playerStatus = PLAYERSTATUS_STOPPED;
        if( parameters.equals("play") ) {
            if ( LOG == 1  ) Log.d(TAG, "controlMusic: param is play");
            // Play acts only when no audio is playing. If music is already active nothing is sent,
            // yet the method still returns PLAYERSTATUS_PLAYING.
            if(audioManager.isMusicActive()) {
            }
            else {
                // Routes by player: Spotify gets a broadcast limited by setPackage to its package,
                // and Poweramp gets an explicit service start carrying an integer "cmd" extra.
                // Every other id falls back to a media key press. The same three-way routing
                // repeats for each command below.
                switch (mPlayerId) {
                    case PLAYERID_SPOTIFY:
                        intent = new Intent("com.spotify.mobile.android.ui.widget.PLAY");
                        intent.putExtra("paused", true);
                        intent.setPackage("com.spotify.music");
                        context.sendBroadcast(intent);
                        break;
                    case PLAYERID_POWERAMP:
                        intent = new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 1);
                        cn = new ComponentName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerService");
                        intent.setComponent(cn);
                        context.getApplicationContext().startService(intent);
                        break;
                    default:
                        if (!postMediaKeyEvent(audioManager, KeyEvent.KEYCODE_MEDIA_PLAY)) {
                            intent = new Intent("com.android.music.musicservicecommand");
                            intent.putExtra("command", "play");
                            context.sendBroadcast(intent);
                        }
                }
            }

            // Set outside the isMusicActive test, so the status is PLAYING whether or not a
            // command was sent.
            playerStatus = PLAYERSTATUS_PLAYING;
        }
        else if( parameters.equals("pause") ) {
            if ( LOG == 1  ) Log.d(TAG, "controlMusic: param is pause");
            // Pause mirrors play: it acts only while music is active and otherwise sends nothing.
            // It returns PLAYERSTATUS_PAUSED in both cases.
            if ( audioManager.isMusicActive() ) {
                switch (mPlayerId) {
                    case PLAYERID_SPOTIFY:
                        intent = new Intent("com.spotify.mobile.android.ui.widget.PLAY");
                        intent.putExtra("paused", false);
                        intent.setPackage("com.spotify.music");
                        context.sendBroadcast(intent);
                        break;
                    case PLAYERID_POWERAMP:
                        intent = new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 2);
                        cn = new ComponentName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerService");
                        intent.setComponent(cn);
                        context.getApplicationContext().startService(intent);
                        break;
                    default:
                        if (!postMediaKeyEvent(audioManager, KeyEvent.KEYCODE_MEDIA_PAUSE)) {
                            intent = new Intent("com.android.music.musicservicecommand");
                            intent.putExtra("command", "pause");
                            context.sendBroadcast(intent);
                        }
                }
            }

            playerStatus = PLAYERSTATUS_PAUSED;
        }
        else if( parameters.equals("togglepause") ) {
            if ( LOG == 1  ) Log.d(TAG, "controlMusic: param is togglepause");
            // The direction is chosen from isMusicActive at call time. With no audio playing it
            // takes the play route and returns PLAYING; otherwise it takes the pause route and
            // returns PAUSED. Example: with music playing and mPlayerId at PLAYERID_OTHER, it
            // sends KEYCODE_MEDIA_PAUSE and returns 2.
            if ( audioManager.isMusicActive() == false ) {
                switch (mPlayerId) {
                    case PLAYERID_SPOTIFY:
                        intent = new Intent("com.spotify.mobile.android.ui.widget.PLAY");
                        intent.putExtra("paused", true);
                        intent.setPackage("com.spotify.music");
                        context.sendBroadcast(intent);
                        break;
                    case PLAYERID_POWERAMP:
                        intent = new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 1);
                        cn = new ComponentName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerService");
                        intent.setComponent(cn);
                        context.getApplicationContext().startService(intent);
                        break;
                    default:
                        if (!postMediaKeyEvent(audioManager, KeyEvent.KEYCODE_MEDIA_PLAY)) {
                            intent = new Intent("com.android.music.musicservicecommand");
                            intent.putExtra("command", "play");
                            context.sendBroadcast(intent);
                        }
                }

                playerStatus = PLAYERSTATUS_PLAYING;
            }
            else {
                switch (mPlayerId) {
                    case PLAYERID_SPOTIFY:
                        intent = new Intent("com.spotify.mobile.android.ui.widget.PLAY");
                        intent.putExtra("paused", false);
                        intent.setPackage("com.spotify.music");
                        context.sendBroadcast(intent);
                        break;
                    case PLAYERID_POWERAMP:
                        intent = new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 1);
                        cn = new ComponentName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerService");
                        intent.setComponent(cn);
                        context.getApplicationContext().startService(intent);
                        break;
                    default:
                        if (!postMediaKeyEvent(audioManager, KeyEvent.KEYCODE_MEDIA_PAUSE)) {
                            intent = new Intent("com.android.music.musicservicecommand");
                            intent.putExtra("command", "pause");
                            context.sendBroadcast(intent);
                        }
                }
                playerStatus = PLAYERSTATUS_PAUSED;
            }
        }
        else if( parameters.equals("next") ) {
            // Next and previous ignore isMusicActive and always send a command. They report
            // PLAYERSTATUS_STOPPED whatever the player then does.
            switch (mPlayerId) {
                case PLAYERID_SPOTIFY:
                    intent = new Intent("com.spotify.mobile.android.ui.widget.NEXT");
                    intent.setPackage("com.spotify.music");
                    context.sendBroadcast(intent);
                    break;
                case PLAYERID_POWERAMP:
                    intent = new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 4);
                    cn = new ComponentName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerService");
                    intent.setComponent(cn);
                    context.getApplicationContext().startService(intent);
                    break;
                default:
                    if (!postMediaKeyEvent(audioManager, KeyEvent.KEYCODE_MEDIA_NEXT)) {
                        intent = new Intent("com.android.music.musicservicecommand");
                        intent.putExtra("command", "next");
                        context.sendBroadcast(intent);
                    }
            }
            playerStatus = PLAYERSTATUS_STOPPED;
        }
        else if( parameters.equals("previous") ) {
            switch (mPlayerId) {
                case PLAYERID_SPOTIFY:
                    intent = new Intent("com.spotify.mobile.android.ui.widget.PREVIOUS");
                    intent.setPackage("com.spotify.music");
                    context.sendBroadcast(intent);
                    break;
                case PLAYERID_POWERAMP:
                    intent = new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 5);
                    cn = new ComponentName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerService");
                    intent.setComponent(cn);
                    context.getApplicationContext().startService(intent);
                    break;
                default:
                    if (!postMediaKeyEvent(audioManager, KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
                        intent = new Intent("com.android.music.musicservicecommand");
                        intent.putExtra("command", "previous");
                        context.sendBroadcast(intent);
                    }
            }
            playerStatus = PLAYERSTATUS_STOPPED;
        }

        if ( LOG == 1  ) Log.d(TAG, "controlMusic: done");
        return playerStatus;
    }

    /**
     * Only builds the receiver and stores it in mReceiver; startTracking registers it right after
     * calling this. Extras are parsed by the mPlayerId read when each broadcast arrives, not the
     * value held when the receiver was built.
     */
    private static void createReceiver() {
        if ( LOG == 1  ) Log.d(TAG, "createReceiver");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                // Any failure in onReceive is caught and logged here, so a malformed broadcast
                // from another app never throws out of the receiver.
                try {
                    if ( LOG == 1  ) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            for (String key : bundle.keySet()) {
                                Object obj = bundle.get(key);
                                // With logging on, each extra is printed with its class. A null
                                // value throws on toString, which ends handling of that broadcast
                                // in the catch below before postMediaChange runs.
                                Log.d(TAG, key + " " + obj.toString() + " (" + obj.getClass().getName() + ")");
                            }
                        }
                    }

                    String id = "";
                    String track = "";
                    String album = "";
                    String artist = "";
                    // Reads the generic "length" extra first as the default duration. getIntExtra
                    // yields 0 when it is absent or not stored as an int. Only the Poweramp case
                    // overrides it.
                    int duration = intent.getIntExtra("length", 0);

                    switch (mPlayerId) {
                        case PLAYERID_AMAZONMUSIC:
                            // Amazon Music uses namespaced extra keys instead of the plain ones
                            // read in the default case.
                            id = intent.getStringExtra("com.amazon.mp3.id");
                            artist = intent.getStringExtra("com.amazon.mp3.artist");
                            album = intent.getStringExtra("com.amazon.mp3.album");
                            track = intent.getStringExtra("com.amazon.mp3.track");
                            break;
                        case PLAYERID_POWERAMP:
                            // Poweramp nests its fields in a "track" bundle, using "title" and
                            // "dur" keys. If that bundle is absent, b is null, the next line
                            // throws, and the catch logs and drops the broadcast.
                            Bundle b = intent.getBundleExtra("track");
                            id = b.getString("id");
                            artist = b.getString("artist");
                            album = b.getString("album");
                            track = b.getString("title");
                            duration = b.getInt("dur");
                            break;
                        default:
                            // Any other id, including PLAYERID_OTHER, reads plain extras. Missing
                            // ones come back null, and postMediaChange turns them into empty
                            // strings.
                            id = intent.getStringExtra("id");
                            artist = intent.getStringExtra("artist");
                            album = intent.getStringExtra("album");
                            track = intent.getStringExtra("track");
                    }

                    // Passing through postMediaChange drops broadcasts that carry no artist, album
                    // or track text.
                    postMediaChange(id, artist, album, track, duration);
                } catch (Exception e) {
                    Log.e(TAG, "MusicTracker: Exception in onReceive: " + e.toString());
                }
            }
        };
    }

    /**
     * Player id shared by controlMusic, the receiver and startTracking. It defaults to
     * PLAYERID_OTHER, so before any startTracking call controlMusic uses media keys and the
     * receiver parses plain extras.
     */
    private static int mPlayerId = NutsMusicTracker.PLAYERID_OTHER;
    /**
     * Status codes returned by controlMusic.
     */
    public static final int PLAYERSTATUS_PLAYING	= 1;
    public static final int PLAYERSTATUS_PAUSED		= 2;
    public static final int PLAYERSTATUS_STOPPED	= 3;

    /**
     * Ids passed to startTracking; each one selects the intent filter, the extra parsing and the
     * control route. PLAYERID_OTHER is the default and listens to the widest set of actions.
     */
    public static final int PLAYERID_OTHER			= -1;
    public static final int PLAYERID_SPOTIFY		= 1;
    public static final int PLAYERID_PLAYMUSIC		= 2;
    public static final int PLAYERID_APPLEMUSIC		= 3;
    public static final int PLAYERID_REALDASH		= 4;
    public static final int PLAYERID_AMAZONMUSIC	= 5;
    public static final int PLAYERID_POWERAMP		= 6;
    public static final int PLAYERID_YOUTUBE		= 7;

    /**
     * Stores the id at once on the calling thread, so controlMusic uses it even before any
     * receiver is registered. On API 21 and later tracking is handed to NutsMusicTracker2;
     * otherwise registration runs on the UI thread.
     */
    public static void startTracking(int playerId ) {
        mPlayerId = playerId;

        if ( Build.VERSION.SDK_INT >= 21 ) {
            NutsMusicTracker2.startTracking(playerId);
        }
        else {
            NutsActivityContainer.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (LOG == 1) Log.d(TAG, "startTracking: enter, playerid=" + mPlayerId);

                    // Registers only when no receiver exists. A repeat call with a different id
                    // updates mPlayerId, and with it the parsing and control routing, but keeps
                    // the earlier filter. Call stopTracking first to change the filter.
                    if (mReceiver == null) {
                        // Clears the native track directly, because postMediaChange would drop an
                        // all-empty update.
                        nutsMusicTrackChanged("", "", "", 0);

                        createReceiver();

                        IntentFilter iF = new IntentFilter();
                        // The filter is built from mPlayerId as read on the UI thread. Ids with no
                        // case here, such as PLAYERID_REALDASH, leave the filter without actions,
                        // so the registered receiver gets no broadcasts.
                        switch (mPlayerId) {
                            case PLAYERID_OTHER:
                                NotificationActionHelper.addActions(iF, "com.htc.music.metachanged", "com.htc.music.playstatechanged", "fm.last.android.metachanged", "com.miui.player.metachanged");
                                NotificationActionHelper.addActions(iF, "com.miui.player.playbackcomplete", "com.miui.player.playstatechanged", "com.real.IMP.playbackcomplete", "com.real.IMP.metachanged");
                                NotificationActionHelper.addActions(iF, "com.real.IMP.playstatechanged", "com.real.RealPlayer.metachanged", "com.real.RealPlayer.playstatechanged", "com.real.RealPlayer.playbackcomplete");
                                NotificationActionHelper.addActions(iF, "com.rdio.android.metachanged", "com.rdio.android.playbackcomplete", "com.andrew.apollo.metachanged", "net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
                                NotificationActionHelper.addActions(iF, "com.adam.aslfms.notify.playstatechanged", "gonemad.dashclock.music.metachanged", "gonemad.dashclock.music.playstatechanged", "gonemad.dashclock.music.playbackcomplete");
                                NotificationActionHelper.addActions(iF, "com.mog.android.action.PLAY_OR_PAUSE_ACTION", "com.mog.android.action.ANNOUNCE_PLAYBACK_INFO", "com.musixmatch.android.lyrify.service.playstatechanged", "com.musixmatch.android.lyrify.metachanged");
                                NotificationActionHelper.addActions(iF, "com.musixmatch.android.lyrify.playbackcomplete", "com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY", "com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PAUSE", "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
                                NotificationActionHelper.addActions(iF, "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED", "com.sonyericsson.music.TRACK_COMPLETED", "com.sonyericsson.music.metachanged", "com.sonyericsson.music.playbackcomplete");
                                NotificationActionHelper.addActions(iF, "com.sonyericsson.music.playstatechanged", "com.samsung.sec.android.MusicPlayer.playbackcomplete", "com.samsung.sec.android.MusicPlayer.metachanged", "com.samsung.sec.android.MusicPlayer.playstatechanged");
                                NotificationActionHelper.addActions(iF, "com.samsung.music.metachanged", "com.samsung.music.playbackcomplete", "com.samsung.music.playstatechanged", "com.samsung.sec.metachanged");
                                NotificationActionHelper.addActions(iF, "com.samsung.sec.playbackcomplete", "com.samsung.sec.playstatechanged", "com.samsung.sec.android.metachanged", "com.samsung.sec.android.playbackcomplete");
                                NotificationActionHelper.addActions(iF, "com.samsung.sec.android.playstatechanged", "com.samsung.MusicPlayer.metachanged", "com.samsung.MusicPlayer.playbackcomplete", "com.samsung.MusicPlayer.playstatechanged");
                                NotificationActionHelper.addActions(iF, "com.nullsoft.winamp.playbackcomplete", "com.nullsoft.winamp.metachanged", "com.nullsoft.winamp.playstatechanged", "com.doubleTwist.androidPlayer.playstatechanged");
                                NotificationActionHelper.addActions(iF, "com.doubleTwist.androidPlayer.metachanged", "com.doubleTwist.androidPlayer.playbackcomplete", "com.tbig.playerprotrial.playstatechanged", "com.tbig.playerprotrial.metachanged");
                                NotificationActionHelper.addActions(iF, "com.tbig.playerprotrial.playbackcomplete", "com.tbig.playerpro.playstatechanged", "com.tbig.playerpro.metachanged", "com.tbig.playerpro.playbackcomplete");
                                NotificationActionHelper.addActions(iF, "com.jrtstudio.AnotherMusicPlayer.playstatechanged", "com.jrtstudio.AnotherMusicPlayer.metachanged", "com.jrtstudio.AnotherMusicPlayer.playbackcomplete", "com.jrtstudio.music.playstatechanged");
                                NotificationActionHelper.addActions(iF, "com.jrtstudio.music.metachanged", "com.jrtstudio.music.playbackcomplete", "com.lge.music.playstatechanged", "com.lge.music.metachanged");
                                NotificationActionHelper.addActions(iF, "com.lge.music.playbackcomplete", "com.lge.music.endofplayback", "com.rhapsody.playstatechanged", "org.iii.romulus.meridian.playstatechanged");
                                NotificationActionHelper.addActions(iF, "org.iii.romulus.meridian.metachanged", "org.iii.romulus.meridian.playbackcomplete", "org.abrantix.rockon.rockonnggl.playstatechanged", "org.abrantix.rockon.rockonnggl.metachanged");
                                // The action left over after the groups of four is added directly.
                                iF.addAction("org.abrantix.rockon.rockonnggl.playbackcomplete");
                                break;
                            case PLAYERID_PLAYMUSIC:
                                NotificationActionHelper.addActions(iF, "com.android.music.metachanged", "com.android.music.playstatechanged", "com.android.music.musicservicecommand.togglepause", "com.android.music.musicservicecommand.pause");
                                NotificationActionHelper.addActions(iF, "com.android.music.musicservicecommand.previous", "com.android.music.musicservicecommand.next", "com.android.music.musicservicecommand", "com.android.music.togglepause");
                                NotificationActionHelper.addActions(iF, "com.android.music.pause", "com.android.music.previous", "com.android.music.next", "com.sec.android.app.music.metachanged");
                                break;
                            case PLAYERID_SPOTIFY:
                                NotificationActionHelper.addActions(iF, "com.spotify.music.metadatachanged", "com.spotify.music.playstatechanged", "com.spotify.mobile.android.playbackstatechanged", "com.spotify.mobile.android.metadatachanged");
                                break;
                            case PLAYERID_APPLEMUSIC:
                                iF.addAction("com.apple.android.music.metachanged");
                                iF.addAction("com.apple.android.music.playstatechanged");
                                break;
                            case PLAYERID_AMAZONMUSIC:
                                iF.addAction("com.amazon.mp3.metachanged");
                                iF.addAction("com.amazon.mp3.playstatechanged");
                                break;
                            case PLAYERID_POWERAMP:
                                iF.addAction("com.maxmpz.audioplayer.TRACK_CHANGED");
                                break;
                            case PLAYERID_YOUTUBE:
                                NotificationActionHelper.addActions(iF, "com.google.android.apps.youtube.music.metachanged",
                                        "com.google.android.apps.youtube.music.playstatechanged",
                                        "com.google.android.apps.youtube.music.musicservicecommand.togglepause",
                                        "com.google.android.apps.youtube.music.musicservicecommand.pause");
                                NotificationActionHelper.addActions(iF, "com.google.android.apps.youtube.music.musicservicecommand.previous",
                                        "com.google.android.apps.youtube.music.musicservicecommand.next",
                                        "com.google.android.apps.youtube.music.musicservicecommand",
                                        "com.google.android.apps.youtube.music.togglepause");
                                iF.addAction("com.google.android.apps.youtube.music.pause");
                                iF.addAction("com.google.android.apps.youtube.music.previous");
                                iF.addAction("com.google.android.apps.youtube.music.next");
                        }
                        // The receiver is registered through the container rather than on the
                        // activity here, and stopTracking unregisters it the same way.
                        NutsActivityContainer.registerReceiver(mReceiver, iF);
                    }

                    if ( LOG == 1  ) Log.d(TAG, "startTracking: done");
                }
            });
        }
    }

    /**
     * On API 21 and later this hands off to NutsMusicTracker2. Otherwise it returns at once when
     * there is no current activity, leaving mReceiver as it is. When an activity exists, it
     * unregisters on the UI thread.
     */
    public static void stopTracking() {
        if ( Build.VERSION.SDK_INT >= 21 ) {
            NutsMusicTracker2.stopTracking();
        }
        else {
            Activity activity = NutsActivityContainer.getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (LOG == 1) Log.d(TAG, "stopTracking: enter");
                    // Any error from unregistering is ignored, and mReceiver is cleared
                    // regardless. The next startTracking on this path then builds and registers a
                    // new receiver.
                    try {
                        if (mReceiver != null) {
                            NutsActivityContainer.unregisterReceiver(mReceiver);
                        }
                    } catch (Exception e) {
                    }
                    mReceiver = null;
                    if (LOG == 1) Log.d(TAG, "stopTracking: done");
                }
            });
        }
    }
}
