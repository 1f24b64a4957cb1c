/*
 * Checks a remote JSON descriptor for a newer version code on a background thread and, when the
 * context is a MainActivity, offers an update dialog on its UI thread. Accepting enqueues the APK
 * with the system DownloadManager into the app's external downloads folder as update.apk. A
 * broadcast receiver matches the finished download by the stored id and hands that same file to
 * the package installer through a FileProvider URI. The downloadId field links startDownload to
 * the receiver.
 */
package com.velrara.ceezet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {

    private static final String VERSION_URL = "https://updates.example/version.json";

    private Context context;
    /**
     * Holds the id returned by enqueue so the receiver can tell this download apart from others
     * finishing on the device; -1 until a download is enqueued.
     */
    private long downloadId = -1;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * isManualCheck only decides whether the "latest version" and failure toasts appear, so
     * automatic checks stay silent unless an update exists.
     */
    public void checkForUpdates(boolean isManualCheck) {
        new Thread(() -> {
            try {
                // 1. Fetch Server Version
                URL url = new URL(System.getProperty("ceezet.version.url", VERSION_URL));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                // Lines are appended without separators, which is harmless for JSON because line
                // breaks are only whitespace there.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // Try-with-resources on the existing reader closes it, and the finally block
                // disconnects even if reading throws.
                try (reader) {
                    while ((line = reader.readLine()) != null) sb.append(line);
                } finally {
                    conn.disconnect();
                }

                // A missing key or a non-integer versionCode throws JSONException, which the outer
                // catch reports as a failed check.
                JSONObject json = new JSONObject(sb.toString());
                int serverCode = json.getInt("versionCode");
                String downloadUrl = json.getString("url");
                String size = json.getString("size");
                String logs = json.getString("changelog");

                // 2. Get Local Version
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int currentCode = pInfo.versionCode;

                // 3. Compare
                if (context instanceof MainActivity) {
                    ((MainActivity) context).runOnUiThread(() -> {
                        // Strictly greater: a server code of 12 against an installed 11 shows the
                        // dialog, while 12 against 12 counts as up to date.
                        if (serverCode > currentCode) {
                            showUpdateDialog(downloadUrl, size, logs);
                        } else if (isManualCheck) {
                            Toast.makeText(context, "You have the latest version", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (Exception e) {
                Log.e("UpdateManager", "Check failed", e);
                // Network, parse and package lookup failures all land here; only a manual check
                // tells the user.
                if (isManualCheck && context instanceof MainActivity) ((MainActivity) context).runOnUiThread(() ->
                        Toast.makeText(context, "Update check failed", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * The dialog can't be dismissed by back or outside taps, so the user must choose Update Now or
     * Later; Later only closes it.
     */
    private void showUpdateDialog(String apkUrl, String size, String changes) {
        new AlertDialog.Builder(context)
                .setTitle("Update Available")
                .setMessage("Size: " + size + "\n\n" + changes)
                .setCancelable(false)
                .setPositiveButton("Update Now", (dialog, which) -> {
                    Toast.makeText(context, "Starting Download...", Toast.LENGTH_SHORT).show();
                    startDownload(apkUrl);
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private void startDownload(String url) {
        try {
            // 1. Clean up old files
            File oldFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            // Removes the previous update.apk so the new download can take that fixed name, which
            // installApk later looks for.
            if (oldFile.exists()) {
                oldFile.delete();
            }

            // 2. Setup Download
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));

            request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI | android.app.DownloadManager.Request.NETWORK_MOBILE);
            request.setTitle("Ceezet Update");

            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
            // Must match the folder and file name that installApk opens.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update.apk");

            android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Storing the id before the receiver is registered lets the first matching broadcast
            // be recognized.
            downloadId = dm.enqueue(request);

            // 3. Register Receiver
            androidx.core.content.ContextCompat.registerReceiver(context, onDownloadComplete,
                    new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    androidx.core.content.ContextCompat.RECEIVER_EXPORTED);

        } catch (Exception e) {
            Toast.makeText(context, "Download Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered anew after each enqueue in startDownload; once it handles its own download it
     * unregisters itself, and a failure to unregister is ignored.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Completion broadcasts for unrelated downloads carry other ids and are skipped.
            if (downloadId == id) {
                Toast.makeText(context, "Download Complete. Installing...", Toast.LENGTH_LONG).show();
                installApk();
                // Try to unregister
                try { context.unregisterReceiver(this); } catch (Exception ignored) {}
            }
        }
    };

    /**
     * The authority packageName + ".provider" must match the FileProvider declared for the app, or
     * getUriForFile throws and the error toast appears.
     */
    private void installApk() {
        try {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // Use FileProvider
                Uri apkUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        file
                );

                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI, and NEW_TASK allows
                // starting the activity from a context that may not be an Activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Update file missing!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("UpdateManager", "Install failed", e);
            Toast.makeText(context, "Install Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
