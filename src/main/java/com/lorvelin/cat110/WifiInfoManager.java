/*
 * Wraps WifiManager so that scans can be requested and the access points of the last scan can be
 * listed as JSON objects with bssid, ssid and level.
 */
package com.lorvelin.cat110;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// The Wi-Fi access points of the latest scan.
public class WifiInfoManager
{
    private WifiManager mWifi;

    public WifiInfoManager(Context context)
    {
        // The manager is taken from the application context, not from the caller's context.
        mWifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan()
    {
        // Only requests a scan; the results come later through the scan-results broadcast and are
        // read by wifis().
        mWifi.startScan();
    }

    public JSONArray wifis() throws JSONException
    {
        JSONArray wifis = new JSONArray();
        List<ScanResult> results = mWifi.getScanResults();
        // A null result list gives an empty array.
        if (results == null)
            return wifis;

        for (ScanResult result : results)
        {
            wifis.put(new JSONObject().put("bssid", result.BSSID).put("ssid", result.SSID).put("level", result.level));
        }
        return wifis;
    }
}
