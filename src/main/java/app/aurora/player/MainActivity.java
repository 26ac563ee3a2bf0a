package app.aurora.player;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/*
 The start: a WebView with the bundled page, which plays the audio and talks to
 PlayerService through the AuroraBridge attached to it.
*/
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new AuroraBridge(web), "AuroraBridge");
        web.loadUrl("file:///android_asset/public/index.html");
        setContentView(web);
    }
}
