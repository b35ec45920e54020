// Stand-in for the WifiUtils library (not served): only the chain MainActivity calls. It joins a network that
// the host's Wi-Fi scan sees, through WifiManager, and answers once, on the main thread.
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

public class WifiUtils {

    public interface ConnectionListener {
        void onResult(boolean isSuccess);
    }

    private static final long CHECK_INTERVAL = 500;

    private final WifiManager wifiManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String ssid;
    private String password;
    private long timeout;
    private ConnectionListener listener;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public WifiUtils connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public WifiUtils setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        // This stub reads the last scan results as they are, whereas WifiUtils starts a fresh
        // Wi-Fi scan before it looks for the network.
        if (!inRange()) {
            mainHandler.post(() -> listener.onResult(false));
            return;
        }
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.preSharedKey = "\"" + password + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiManager.enableNetwork(wifiManager.addNetwork(configuration), true);
        wifiManager.reconnect();
        long deadline = SystemClock.uptimeMillis() + timeout;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (configuration.SSID.equals(wifiManager.getConnectionInfo().getSSID())) {
                    listener.onResult(true);
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    listener.onResult(false);
                } else {
                    mainHandler.postDelayed(this, CHECK_INTERVAL);
                }
            }
        });
    }

    private boolean inRange() {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    return true;
                }
            }
        }
        return false;
    }
}
