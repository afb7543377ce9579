// Stand-in for Capacitor's BridgeWebViewClient, which is not served here. The page comes from
// the server URL, so the plain WebViewClient's handling of requests stands.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * Ignores the bridge, unlike Capacitor's, which keeps it to serve requests.
     */
    public BridgeWebViewClient(Bridge bridge) {
    }
}
