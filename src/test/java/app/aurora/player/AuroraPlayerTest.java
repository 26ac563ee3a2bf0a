/*
 * Robolectric tests that stand in for the page and drive the app end to end. start launches the
 * manifest's launcher activity and takes the WebView and the bridge object it registered; send
 * then feeds now-playing JSON through update, or clear when given null, runs the main looper so
 * the bridge's posted work happens, and builds PlayerService from any start intent it recorded.
 * The tests read the service's session, the posted notification and the last script the WebView
 * evaluated, which is how emit's commands are seen. PlayerService.instance is static, so it is
 * reset after each test.
 */
package app.aurora.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/* The jobs of shared/JOBS.md: the test stands for the page and calls the bridge MainActivity attached. */
@RunWith(RobolectricTestRunner.class)
public class AuroraPlayerTest {
    /**
     * Image payload for the art field; SONG wraps it in a data: URL, so update decodes only the
     * part after the comma.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Relies on org.json accepting unquoted keys and single quotes. Times are seconds: position
     * 12.5 becomes 12500 ms and duration 200 becomes 200000 ms in the session.
     */
    static final String SONG = "{title: 'Song', artist: 'Band', album: 'Album', art: 'data:image/png;base64," + PNG
            + "', position: 12.5, duration: 200, rate: 1.5, playing: true}";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    WebView web;
    AuroraBridge bridge;

    @Before
    public void start() throws Exception {
        // Android starts the manifest's launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolved from the manifest rather than naming MainActivity, so the test also checks
        // which activity launches.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // The WebView is the content view's only child because MainActivity passes it straight to
        // setContentView.
        web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow keeps the object under the same name the page's script uses.
        bridge = (AuroraBridge) shadowOf(web).getJavascriptInterface("AuroraBridge");
    }

    @After
    public void forgetService() {
        // With a stale instance, the next update would call refresh on the old service instead of
        // requesting a new start, and send would find no started intent.
        PlayerService.instance = null;
    }

    PlayerService send(String json) throws Exception {
        if (json == null) bridge.clear(); else bridge.update(json);
        // Runs the lambda update or clear posted, which is where the service is started or
        // refreshed.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return PlayerService.instance;
        // Mirrors a system start: onCreate, then onStartCommand with the recorded intent.
        return Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void startShowsThePageWithTheBridge() {
        assertNotNull(bridge);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void nowPlayingShowsSessionAndNotification() throws Exception {
        PlayerService service = send(SONG);
        // The session field is private to PlayerService, so it is read by reflection.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "session");
        // The framework controller is a shadow that sees no metadata: read what the session holds.
        MediaMetadataCompat meta = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        assertEquals("Song", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(1, meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth());
        assertEquals(200000, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        PlaybackStateCompat state = session.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(12500, state.getPosition());
        // Rate 1.5 from SONG passes through as the playback speed.
        assertEquals(1.5f, state.getPlaybackSpeed(), 0);
        Notification n = shadowOf(nm).getNotification(PlayerService.NOTIF_ID);
        assertEquals("aurora_playback", n.getChannelId());
        assertEquals("Song", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Band", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Album", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        // The buttons are prev, play/pause and next, in that order, as the tap test below shows.
        assertEquals(3, n.actions.length);
        assertEquals("Pause", n.actions[1].title.toString());
        assertEquals(PlayerService.NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void pausedLeavesTheForegroundAndKeepsTheNotification() throws Exception {
        send(SONG);
        // No album or art here, so optString gives an empty album and update sets the art to null;
        // the notification drops its sub text and large icon.
        PlayerService service = send("{title: 'Song', artist: 'Band', playing: false}");
        assertTrue(shadowOf(service).isForegroundStopped());
        Notification n = shadowOf(nm).getNotification(PlayerService.NOTIF_ID);
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Play", n.actions[1].title.toString());
        assertNull(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertNull(n.getLargeIcon());
    }

    @Test
    public void clearStopsTheService() throws Exception {
        PlayerService service = send(SONG);
        // The service from the first send is still the instance, so clear refreshes it rather than
        // starting another.
        send(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    void assertSent(String detail) {
        // Matches emit's script exactly; value is a double, so a bare command prints as 0.0.
        assertEquals("window.dispatchEvent(new CustomEvent(\"aurora\", {detail: " + detail + "}))", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void systemControlsReachThePage() throws Exception {
        MediaSessionCompat session = ReflectionHelpers.getField(send(SONG), "session");
        // MediaControllerCompat does not reach the session here; the framework session's callback does.
        MediaSession.Callback system = ReflectionHelpers.getField(
                ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
        system.onPlay();
        assertSent("{cmd: \"play\", value: 0.0}");
        system.onPause();
        assertSent("{cmd: \"pause\", value: 0.0}");
        system.onSkipToNext();
        assertSent("{cmd: \"next\", value: 0.0}");
        system.onSkipToPrevious();
        assertSent("{cmd: \"prev\", value: 0.0}");
        // Play first, so the pause checked after onStop must come from onStop itself.
        system.onPlay();
        system.onStop();
        assertSent("{cmd: \"pause\", value: 0.0}");
        system.onSeekTo(90500);
        // The seek position arrives in milliseconds and reaches the page in seconds: 90500 ms
        // becomes 90.5.
        assertSent("{cmd: \"seek\", value: 90.5}");
    }

    void tap(PlayerService service, PendingIntent button) {
        // Delivers the intent saved in the button's PendingIntent straight to onStartCommand, as a
        // press would.
        service.onStartCommand(shadowOf(button).getSavedIntent(), 0, 1);
    }

    @Test
    public void notificationButtonsReachThePage() throws Exception {
        PlayerService service = send(SONG);
        Notification.Action[] buttons = shadowOf(nm).getNotification(PlayerService.NOTIF_ID).actions;
        tap(service, buttons[0].actionIntent);
        assertSent("{cmd: \"prev\", value: 0.0}");
        tap(service, buttons[1].actionIntent);
        assertSent("{cmd: \"pause\", value: 0.0}");
        tap(service, buttons[2].actionIntent);
        assertSent("{cmd: \"next\", value: 0.0}");
        // The paused update rebuilds the middle button as Play, so the notification is read again.
        send("{title: 'Song', playing: false}");
        Notification n = shadowOf(nm).getNotification(PlayerService.NOTIF_ID);
        tap(service, n.actions[1].actionIntent);
        assertSent("{cmd: \"play\", value: 0.0}");
        // Dismissing the notification leaves the page's last event as play and makes the service
        // stop itself.
        tap(service, n.deleteIntent);
        assertSent("{cmd: \"play\", value: 0.0}");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tappingTheNotificationOpensTheApp() throws Exception {
        send(SONG);
        shadowOf(nm).getNotification(PlayerService.NOTIF_ID).contentIntent.send();
        // contentIntent opens MainActivity by its class name.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingTheAppAwayEndsEverything() throws Exception {
        PlayerService service = send(SONG);
        // onTaskRemoved ends playback, removes the notification and stops the service.
        service.onTaskRemoved(null);
        assertFalse(PlayerService.media.has);
        assertNull(shadowOf(nm).getNotification(PlayerService.NOTIF_ID));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The process is expected to be killed only after the main looper's clock advances 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
