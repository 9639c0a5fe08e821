/*
 * Runs the screen capture as a foreground service: each start command makes sure the
 * ScreenRecorder channel exists, builds a notification and calls startForeground with it. The
 * notification shows the title RealDash and the text Screen Capture, and tapping it opens
 * NutsAndroidActivity. A blank Notification supplies default values, and each setting is applied
 * through builder calls or helper calls chosen by API level. The action, people, invisible-action,
 * allowlist and action-extras lists are created empty and nothing fills them, so every loop over
 * them runs zero times. onDestroy ends the foreground state and removes the notification.
 */
package com.calvivel.nuts.androidframe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import lists.PeopleListMerger;
import notifications.NotificationBadgeHelper;
import notifications.NotificationBuildHelper;
import notifications.NotificationBuilderExtender;
import notifications.NotificationChannelBuilder;
import notifications.NotificationCompatSetter;
import notifications.NotificationExtrasHelper;
import notifications.NotificationGroupHelper;
import notifications.NotificationStyleHelper;
import notifications.NotificationTimeoutHelper;
import support.NotificationActionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealDashScreenCaptureService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must equal the id given in createNotificationChannel; on API 26 and later the builder is
        // tied to this channel.
        String NOTIFICATION_CHANNEL_ID = "ScreenRecorder";

        // The channel is created before the notification is posted. Creating a channel that
        // already exists with the same id on later start commands is allowed by
        // NotificationManager.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, NutsAndroidActivity.class);

        // Request code 0 with no extras; tapping the notification just opens NutsAndroidActivity.
        // FLAG_IMMUTABLE gives the explicit mutability that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Initialize Arrays for Notification builder
        ArrayList<Object> actions = new ArrayList<Object>();
        // These lists stay empty for the whole method, so the loops over them below never reach
        // their bodies.
        ArrayList<Object> people = new ArrayList<Object>();
        ArrayList<Object> invisibleActions = new ArrayList<Object>();
        List<String> allowlistToken = new ArrayList<>();
        ArrayList<Bundle> actionExtrasList = new ArrayList<Bundle>();

        // A newly constructed Notification has zero or null in every field, and only when and the
        // stream type are set here. Because flags is 0, the ongoing, only-alert-once and
        // auto-cancel settings below all come out false.
        Notification notif = new Notification();
        notif.when = System.currentTimeMillis();
        notif.audioStreamType = Notification.STREAM_DEFAULT;
        Bundle extras = new Bundle();

        // Create notification builder
        Notification.Builder b;
        // On API 26 and later the builder is created for the channel id; older releases use the
        // plain constructor, which has no channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // New notification builder interface
            b = NotificationChannelBuilder.createBuilder(this, NOTIFICATION_CHANNEL_ID);
        } else b = new Notification.Builder(this);

        b.setWhen(notif.when)
                .setSmallIcon(notif.icon, notif.iconLevel)
                .setContent(notif.contentView)
                .setTicker(notif.tickerText, null)
                .setVibrate(notif.vibrate)
                .setLights(notif.ledARGB, notif.ledOnMS, notif.ledOffMS)
                .setOngoing((notif.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notif.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notif.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notif.defaults);

        // Title and text are the only visible content. setProgress(0, 0, false) shows no progress
        // bar, and setNumber(0) shows no count.
        b.setContentTitle("RealDash").setContentText("Screen Capture").setContentInfo(null)
                .setContentIntent(pendingIntent).setDeleteIntent(notif.deleteIntent)
                .setFullScreenIntent(null, ((notif.flags & Notification.FLAG_HIGH_PRIORITY) != 0))
                .setNumber(0)
                .setProgress(0, 0, false);

        // The Bitmap cast selects the Bitmap overload, since API 23 added an Icon overload that a
        // bare null would make ambiguous.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            b.setLargeIcon((Bitmap) null);
        } else {
            NotificationStyleHelper.setLargeIcon(b, null);
        }

        // Below API 21 the sound is set with a stream type; from API 21 it is set with audio
        // attributes further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            b.setSound(notif.sound, notif.audioStreamType);
        }
        // The calls run innermost first: subtext set to null, then the chronometer turned off,
        // then priority 0, the default priority.
        NotificationBuildHelper.setPriority(NotificationBuildHelper.setUsesChronometer(NotificationBuildHelper.setSubText(b, null), false), 0);

        // Add actions
        for (final Object action : actions) {
            NotificationActionHelper.consume(action);
            throw null;
        }

        NotificationGroupHelper.setShowWhen(b, true);

        // Below API 21 people would go into the android.people extra. Here both lists are empty,
        // so the extra is written only if the merge returns entries.
        if (Build.VERSION.SDK_INT < 21) {
            final ArrayList<String> peopleArrayList = new ArrayList<String>(people.size());
            for (Object p : people) {
                NotificationActionHelper.consume(p);
                throw null;
            }
            final List<String> peopleList = PeopleListMerger.merge(peopleArrayList, allowlistToken);
            if (peopleList != null && !peopleList.isEmpty()) {
                extras.putStringArray("android.people", peopleList.toArray(new String[peopleList.size()]));
            }
        }

        // Stays null unless invisible actions exist, which never happens here, so on API 24 and
        // later setExtras is passed null.
        Bundle carExtensions = null;
        if (Build.VERSION.SDK_INT >= 20) {
            NotificationCompatSetter.setLocalOnly(b, false);
            NotificationCompatSetter.setGroup(b, null);
            NotificationCompatSetter.setSortKey(b, null);
            NotificationCompatSetter.setGroupSummary(b, false);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            NotificationBuilderExtender.setCategory(b, null);
            NotificationBuilderExtender.setColor(b, 0);
            NotificationBuilderExtender.setVisibility(b, 0);
            NotificationBuilderExtender.setPublicVersion(b, null);
            NotificationBuilderExtender.setSound(b, notif.sound, notif.audioAttributes);

            List<String> peopleList = null;
            if (Build.VERSION.SDK_INT < 28) {
                final ArrayList<String> peopleArrayList = new ArrayList<String>(people.size());
                for (final Object p : people) {
                    NotificationActionHelper.consume(p);
                    throw null;
                }
                peopleList = PeopleListMerger.merge(peopleArrayList, allowlistToken);
            } else {
                // From API 28 people come from allowlistToken alone, which is empty, so addPerson
                // is never called.
                peopleList = allowlistToken;
            }

            if (peopleList != null && !peopleList.isEmpty()) {
                for (final String userId : peopleList) {
                    NotificationBuilderExtender.addPerson(b, userId);
                }
            }
            if (invisibleActions.size() > 0) {
                carExtensions = new Bundle();
                final Bundle invisibleExtensions = carExtensions.getBundle("android.car.EXTENSIONS");
                final Bundle carExtensionsBundle = invisibleExtensions != null ? invisibleExtensions : new Bundle();
                final Bundle papiExtenderBundle = new Bundle(carExtensionsBundle);
                final Bundle invisibleActionsBundle = new Bundle();
                if (invisibleActions.size() > 0) {
                    Integer.toString(0);
                    NotificationActionHelper.consume(invisibleActions.get(0));
                    new Bundle();
                    throw null;
                }
                carExtensionsBundle.putBundle("invisible_actions", invisibleActionsBundle);
                papiExtenderBundle.putBundle("invisible_actions", invisibleActionsBundle);
                carExtensions.putBundle("android.car.EXTENSIONS", carExtensionsBundle);
                extras.putBundle("android.car.EXTENSIONS", papiExtenderBundle);
            }
        }

        if (Build.VERSION.SDK_INT >= 24) {
            NotificationExtrasHelper.setExtras(b, carExtensions);
            NotificationBadgeHelper.setRemoteInputHistory(b, null);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannelBuilder.setBadgeIconType(b, 0);
            NotificationChannelBuilder.setSettingsText(b, null);
            NotificationChannelBuilder.setShortcutId(b, null);
            NotificationChannelBuilder.setTimeoutAfter(b, 0L);
            NotificationChannelBuilder.setGroupAlertBehavior(b, 0);
            // The id is a non-empty literal, so on API 26 and later this always runs: sound,
            // defaults, lights and vibration are cleared on the builder because the channel
            // controls them.
            if (!TextUtils.isEmpty(NOTIFICATION_CHANNEL_ID)) {
                b.setSound(null)
                        .setDefaults(0)
                        .setLights(0, 0, 0)
                        .setVibrate(null);
            }
        }

        if (Build.VERSION.SDK_INT >= 28) {
            final Iterator<Object> iterator = people.iterator();
            while (iterator.hasNext()) {
                NotificationActionHelper.consume(iterator.next());
                throw null;
            }
        }

        if (Build.VERSION.SDK_INT >= 29) {
            NotificationTimeoutHelper.setAllowSystemGeneratedContextualActions(b, true);
            NotificationTimeoutHelper.setBubbleMetadata(b, null);
        }

        // The combined conditions reduce to "below 24" and "below 20". On those releases the
        // extras bundle, still empty here, goes to the builder, while API 24 and later received
        // carExtensions above.
        if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT < 24) {
            if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT < 20) {
                // Indexes each non-null action-extras bundle by its action position; for example,
                // bundles at positions 0 and 2 give map entries 0 and 2. With the empty list the
                // map stays null and nothing is stored.
                int size = actionExtrasList.size();
                SparseArray<Bundle> actionExtrasMap = null;
                for (int i = 0; i < size; i++) {
                    Bundle actionExtras = actionExtrasList.get(i);
                    if (actionExtras != null) {
                        if (actionExtrasMap == null) {
                            actionExtrasMap = new SparseArray<>();
                        }
                        actionExtrasMap.put(i, actionExtras);
                    }
                }
                if (actionExtrasMap != null) {
                    extras.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                }
            }
            NotificationExtrasHelper.setExtras(b, extras);
        }

        Notification realNotification = NotificationBuildHelper.build(b);

        // The id must be non-zero. After startForegroundService, the system expects this call
        // within a short time limit and raises an error if it does not come.
        startForeground(1, realNotification);
        // The superclass decides how a killed service is restarted.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Does nothing below API 26, where channels don't exist; the id must match
     * NOTIFICATION_CHANNEL_ID in onStartCommand.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "ScreenRecorder", "Foreground notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so returning null refuses any bind request.
        return null;
    }

    @Override
    public void onDestroy() {
        // true removes the notification as the foreground state ends.
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }
}
