/*
 * Robolectric tests run MainActivity against a local HTTP server that serves a fixed version file,
 * whose address is passed in through the ceezet.version.url system property. launch builds the
 * activity, starts the server and waits for the update check before tests look at the WebView,
 * dialogs, toasts, DownloadManager requests and started intents. Every test goes through launch,
 * which the @After step relies on to have set server.
 */
package com.velrara.ceezet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new server is made in each launch, then stopped and its property cleared after each test
     * so no port or address carries into the next.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("ceezet.version.url");
    }

    private MainActivity launch(String versionFile) throws Exception {
        byte[] body = versionFile.getBytes();
        // Port 0 lets the system pick a free port, which is read back to build the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body, with status 200 and its exact length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Set before the activity is built, because onCreate starts the check.
        System.setProperty("ceezet.version.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // create has already bound the socket, so a request made during setup waits until start
        // serves it.
        server.start();
        awaitCheck();
        return activity;
    }

    private MainActivity offerUpdate() throws Exception {
        // versionCode 2 is above 1, which the same-version test treats as current. Keys are
        // unquoted and strings single-quoted.
        return launch("{versionCode:2,url:'https://files.example/2.apk',size:'5 MB',changelog:Fixes}");
    }

    /**
     * Polls every 10 ms, up to 500 times (about 5 s), while the main looper has nothing queued and
     * no UpdateManager log exists. It then idles the looper so a posted dialog or toast is shown
     * before the assertions.
     */
    private static void awaitCheck() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle() && ShadowLog.getLogsForTag("UpdateManager").isEmpty(); i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the looper after the click so its effects land before the next assertion.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void downloadComplete(MainActivity activity, long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launchLoadsThePageAndAFailedLoadShowsTheOfflineScreenUntilRetry() throws Exception {
        MainActivity activity = launch("{}");
        WebView webView = activity.findViewById(R.id.myWebView);
        View offlineLayout = activity.findViewById(R.id.offlineLayout);
        assertEquals(MainActivity.HOME_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, offlineLayout.getVisibility());

        // Calls the registered client's error callback directly to stand for a failed load.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", MainActivity.HOME_URL);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, offlineLayout.getVisibility());

        // Changing the last loaded URL first proves that the retry itself reloaded HOME_URL.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, offlineLayout.getVisibility());
        assertEquals(MainActivity.HOME_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void newerVersionOffersTheUpdateAndLaterDownloadsNothing() throws Exception {
        MainActivity activity = offerUpdate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        assertEquals("Size: 5 MB\n\nFixes", shadowOf(dialog).getMessage());

        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button enqueues no download.
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void sameVersionSaysSoOnlyWhenCheckedByHand() throws Exception {
        MainActivity activity = launch("{versionCode:1,url:'',size:'',changelog:''}");
        assertEquals(0, ShadowToast.shownToastCount());

        // true marks a check by hand, which alone reports an up-to-date result.
        new UpdateManager(activity).checkForUpdates(true);
        awaitCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incompleteVersionFileOffersNothing() throws Exception {
        // A file with versionCode but no url, size or changelog raises no dialog.
        launch("{versionCode:2}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateNowReplacesTheOldApkAndInstallsTheDownload() throws Exception {
        MainActivity activity = offerUpdate();
        // The file is created beforehand to show that accepting the update deletes an older
        // update.apk.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());

        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Starting Download...", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("https://files.example/2.apk", shadowOf(request).getUri().toString());
        assertEquals("Ceezet Update", shadowOf(request).getTitle());
        assertEquals(apk.toURI().getPath(), shadowOf(request).getDestination().getPath());

        // The shadow DownloadManager writes nothing, so the file is made here as if downloaded.
        assertTrue(apk.createNewFile());
        // Id 7 matches no enqueued request and starts nothing. Only id 0, the one enqueued here,
        // leads to the install.
        downloadComplete(activity, 7);
        assertNull(shadowOf(activity).getNextStartedActivity());
        downloadComplete(activity, 0);
        assertEquals("Download Complete. Installing...", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through a content URI under the package's provider authority, with
        // read permission granted by the flags.
        assertEquals("content://com.velrara.ceezet.provider/downloads/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
    }

    @Test
    public void completedDownloadWithoutTheFileSaysItIsMissing() throws Exception {
        MainActivity activity = offerUpdate();
        // No update.apk is created, so the completion finds nothing to install.
        click(DialogInterface.BUTTON_POSITIVE);
        downloadComplete(activity, 0);
        assertEquals("Update file missing!", ShadowToast.getTextOfLatestToast());
    }
}
