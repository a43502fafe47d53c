/*
 * Stand-in for the helper of the maker's upload agent, which only a real phone has. The network
 * state comes from ConnectivityManager; the user's consent and the Wi-Fi-only choice come from
 * the global settings upload_agent_user_agree (default 0) and upload_agent_wifi_only (default 1).
 * In place of the upload server, startAgentUpload copies the files into the app's folder
 * app_uploads, as TITLE-NAME, where a run can read them.
 */
package com.melrolia.UploadAgentService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadAgentHelper {
    private final Context mContext;

    public UploadAgentHelper(Context context) {
        mContext = context;
    }

    public boolean check3GStatus(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public boolean checkWifiStatus(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public boolean isUserAgreeUpload() {
        return Settings.Global.getInt(mContext.getContentResolver(), "upload_agent_user_agree", 0) == 1;
    }

    public boolean isWifiOnly() {
        return Settings.Global.getInt(mContext.getContentResolver(), "upload_agent_wifi_only", 1) == 1;
    }

    public void startAgentUpload(Context context, Class<?> agent, File[] files, String title,
            boolean wifiOnly, boolean force) throws IOException {
        File uploads = context.getDir("uploads", Context.MODE_PRIVATE);
        for (File file : files) {
            Files.copy(file.toPath(), new File(uploads, title + "-" + file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }
}
