package app.aurora.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/*
 The page's side of PlayerService: the page reports its now-playing state here,
 and the system controls reach the page through emit as "aurora" events.
*/
public class AuroraBridge {
    private static WebView web;
    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());

    AuroraBridge(WebView view) {
        web = view;
        ctx = view.getContext().getApplicationContext();
    }

    /** The page's state: times in seconds, art as base64 (a data: URL allowed). */
    @JavascriptInterface
    public void update(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        String art = o.optString("art");
        byte[] png = Base64.decode(art.substring(art.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = art.isEmpty() ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        // Interface calls arrive on the page's thread; the service reads media on the main one.
        main.post(() -> {
            PlayerService.Media m = PlayerService.media;
            m.title = o.optString("title");
            m.artist = o.optString("artist");
            m.album = o.optString("album");
            m.art = bitmap;
            m.positionMs = (long) (o.optDouble("position", 0) * 1000);
            m.durationMs = (long) (o.optDouble("duration", 0) * 1000);
            m.rate = (float) o.optDouble("rate", 1);
            m.playing = o.optBoolean("playing");
            m.has = true;
            if (PlayerService.instance != null) PlayerService.instance.refresh();
            else ctx.startService(new Intent(ctx, PlayerService.class));
        });
    }

    /** The page has nothing playing: a running service stops itself. */
    @JavascriptInterface
    public void clear() {
        main.post(() -> {
            PlayerService.media.has = false;
            PlayerService.media.playing = false;
            if (PlayerService.instance != null) PlayerService.instance.refresh();
        });
    }

    /** Sends a command to the page, if one is up. */
    static void emit(String cmd, double value) {
        if (web == null) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"aurora\", {detail: {cmd: "
                + JSONObject.quote(cmd) + ", value: " + value + "}}))", null);
    }
}
