/*
 * Requests a Wi-Fi scan once a minute and, on every scan-results broadcast, builds one JSON object
 * holding "cells" and "wifis". The subclass hears about every scan through onLocationChanged, but
 * onInfoChanged receives the JSON only when it differs from the last one passed on. start
 * registers the receiver and runs the rescan loop on the handler; stop removes both, so each start
 * needs exactly one later stop.
 */
package com.lorvelin.cat110;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

// Scans every minute and reports the cells and Wi-Fi access points around as one line of JSON.
public abstract class CellLocationManager
{
    private static final int RESCAN_INTERVAL_MS = 60 * 1000;

    private Context mContext;
    private CellInfoManager mCellInfo;
    private WifiInfoManager mWifiInfo;
    /**
     * Created without a looper argument, so it binds to the constructing thread's looper;
     * construct this class on a looper thread such as the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Starts as null, so the first successful scan is always passed to onInfoChanged.
     */
    private String mLastJson = null;

    public abstract void onLocationChanged();

    public abstract void onInfoChanged(String json);

    public CellLocationManager(Context context, CellInfoManager cellInfo, WifiInfoManager wifiInfo)
    {
        mContext = context;
        mCellInfo = cellInfo;
        mWifiInfo = wifiInfo;
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String json;
            try
            {
                // If the JSON cannot be built, this broadcast is dropped and neither callback
                // fires.
                json = new JSONObject().put("cells", mCellInfo.cells()).put("wifis", mWifiInfo.wifis()).toString();
            }
            catch (JSONException e)
            {
                return;
            }

            onLocationChanged();
            // The check compares whole strings, so any change in a signal level counts as new
            // info.
            if (!json.equals(mLastJson))
            {
                mLastJson = json;
                onInfoChanged(json);
            }
        }
    };

    private Runnable mRescan = new Runnable()
    {
        public void run()
        {
            mWifiInfo.startScan();
            // Re-posting itself keeps one scan request per minute until stop removes it.
            mHandler.postDelayed(this, RESCAN_INTERVAL_MS);
        }
    };

    public void start()
    {
        mContext.registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Running it directly asks for the first scan at once instead of a minute later.
        mRescan.run();
    }

    public void stop()
    {
        mHandler.removeCallbacks(mRescan);
        mContext.unregisterReceiver(mScanReceiver);
    }
}
