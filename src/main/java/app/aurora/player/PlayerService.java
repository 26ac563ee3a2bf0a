/*
 * Mirrors a shared, static media snapshot into a MediaSession and a media-style notification, and
 * sends transport commands back to AuroraBridge as short action strings. Commands come from two
 * places: the session callback, and notification buttons that restart this service with an action
 * that onStartCommand forwards before calling refresh. refresh stops the service when nothing is
 * loaded. Otherwise it runs as a foreground service while playing and posts an ordinary
 * notification while paused. Swiping the task away clears the state, removes the notification and
 * ends the process.
 */
package app.aurora.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.app.NotificationCompat;

/*
 Renders the shared media state as an Android MediaSession plus a playback
 notification. The system controls act as a remote: their commands are
 forwarded to AuroraBridge instead of playing anything here.
*/
public class PlayerService extends Service {
    /**
     * Channel id used both when creating the channel and when building every notification.
     */
    static final String CHANNEL = "aurora_playback";
    /**
     * One id is passed to startForeground, notify and cancel, so each call replaces or removes the
     * same single notification.
     */
    static final int NOTIF_ID = 7;

    /**
     * Snapshot read by refresh; has decides whether anything is shown at all, times are in
     * milliseconds and rate defaults to normal speed.
     */
    static class Media {
        String title = "", artist = "", album = "";
        Bitmap art;
        long positionMs, durationMs;
        float rate = 1f;
        boolean playing, has;
    }

    /**
     * Static, so the state outlives any single service instance; onTaskRemoved resets has and
     * playing here.
     */
    static final Media media = new Media();
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive.
     */
    static PlayerService instance;

    private MediaSessionCompat session;
    private NotificationManager nm;
    /**
     * Records a successful startForeground, so stopForeground runs only once when playback pauses.
     */
    private boolean foreground = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Does nothing below API 26, which has no channels, or when the channel already exists; low
     * importance keeps updates silent.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Now playing controls");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        ensureChannel(this);
        // The session must exist before refresh reads its token and sets its metadata and state.
        session = new MediaSessionCompat(this, "AuroraSession");
        session.setCallback(new MediaSessionCompat.Callback() {
            // System controls are forwarded to AuroraBridge as lower case commands.
            public void onPlay() { AuroraBridge.emit("play", 0); }
            public void onPause() { AuroraBridge.emit("pause", 0); }
            public void onSkipToNext() { AuroraBridge.emit("next", 0); }
            public void onSkipToPrevious() { AuroraBridge.emit("prev", 0); }
            public void onStop() { AuroraBridge.emit("pause", 0); }
            // Converts milliseconds to seconds, e.g. 90500 ms is emitted as 90.5.
            public void onSeekTo(long positionMs) { AuroraBridge.emit("seek", positionMs / 1000.0); }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against a null intent before reading its action.
        String action = intent != null ? intent.getAction() : null;
        // Sent by the notification's delete intent when the user swipes it away; the service stops
        // without emitting anything.
        if ("dismiss".equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Button actions such as prev, play, pause and next are forwarded unchanged, then the
        // notification is redrawn from whatever media holds at that moment.
        if (action != null) AuroraBridge.emit(action, 0);
        refresh();
        return START_NOT_STICKY;
    }

    /**
     * Each button passes its own action and request code, so FLAG_UPDATE_CURRENT never overwrites
     * another button's intent.
     */
    private PendingIntent action(String what, int code) {
        Intent i = new Intent(this, PlayerService.class).setAction(what);
        return PendingIntent.getService(this, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void refresh() {
        // With nothing loaded, the service stops instead of showing an empty notification.
        if (!media.has) {
            stopSelf();
            return;
        }
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, media.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, media.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, media.album)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, media.art)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, media.durationMs)
                .build());
        // Rate is 0 while paused so controllers keep the position fixed; while playing, e.g. 30000
        // ms at rate 1 advances with time.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_STOP)
                .setState(media.playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        media.positionMs, media.playing ? media.rate : 0f)
                .build());

        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Fully qualified builder from androidx.core, because the imported NotificationCompat is
        // the androidx.media one that supplies MediaStyle.
        Notification notification = new androidx.core.app.NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(media.title)
                .setContentText(media.artist)
                .setSubText(media.album.isEmpty() ? null : media.album)
                .setLargeIcon(media.art)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(action("dismiss", 9))
                .setOnlyAlertOnce(true).setShowWhen(false).setOngoing(media.playing)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_TRANSPORT)
                .addAction(android.R.drawable.ic_media_previous, "Previous", action("prev", 1))
                .addAction(media.playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        media.playing ? "Pause" : "Play", action(media.playing ? "pause" : "play", 2))
                .addAction(android.R.drawable.ic_media_next, "Next", action("next", 3))
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
        try {
            if (media.playing) {
                // API 29 and later take the media playback service type as a third argument.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                else startForeground(NOTIF_ID, notification);
                foreground = true;
            } else {
                if (foreground) {
                    // Passing false leaves the notification on screen when the service leaves the
                    // foreground; notify then posts the paused version.
                    stopForeground(false);
                    foreground = false;
                }
                nm.notify(NOTIF_ID, notification);
            }
        } catch (Exception e) { // fall back to plain dismissible notification if FGS rejected
            nm.notify(NOTIF_ID, notification);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The task has been swiped away; tear down everything.
        super.onTaskRemoved(rootIntent);
        // Clearing has makes any later refresh stop the service.
        media.has = false;
        media.playing = false;
        try { stopForeground(true); } catch (Exception ignored) {}
        try { nm.cancel(NOTIF_ID); } catch (Exception ignored) {}
        stopSelf();
        // The kill is posted 250 ms later on the main looper, so it runs after this callback
        // returns.
        main.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 250);
    }

    @Override
    public void onDestroy() {
        // Cleared first so static callers stop using a dying service.
        instance = null;
        try { session.setActive(false); session.release(); } catch (Exception ignored) {}
        try { nm.cancel(NOTIF_ID); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
