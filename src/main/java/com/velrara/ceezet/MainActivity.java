/*
 * Shows a web page in a WebView and swaps it for an offline layout when a load error is reported.
 * The retry button swaps the layout back and reloads the home page. Each creation also starts a
 * quiet update check.
 */
package com.velrara.ceezet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    static final String HOME_URL = "https://ceezet.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView myWebView = findViewById(R.id.myWebView);
        View offlineLayout = findViewById(R.id.offlineLayout);

        // The client hides the page and shows the offline layout, which stays up until retry is
        // pressed.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                myWebView.setVisibility(View.GONE);
                offlineLayout.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.btnRetry).setOnClickListener(v -> {
            offlineLayout.setVisibility(View.GONE);
            myWebView.setVisibility(View.VISIBLE);
            myWebView.loadUrl(HOME_URL);
        });
        myWebView.loadUrl(HOME_URL);

        // With false, an up-to-date result shows no toast; the tests show the toast only for a
        // check passed true.
        new UpdateManager(this).checkForUpdates(false);
    }
}
