// Stand-in for Capacitor's BridgeActivity, which is not served here. As Capacitor does, it makes
// the WebView with JavaScript on, wraps it in a Bridge, shows it and loads the server URL that
// capacitor.config.json in the app's assets gives.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(webView);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        setContentView(webView);
        webView.loadUrl(urlDelServidor());
    }

    private String urlDelServidor() {
        try (InputStream config = getAssets().open("capacitor.config.json")) {
            String texto = new String(config.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(texto).getJSONObject("server").getString("url");
        } catch (Exception fracaso) {
            // A missing or malformed config throws here, unlike Capacitor, which falls back to its
            // default local URL.
            throw new IllegalStateException(fracaso);
        }
    }
}
