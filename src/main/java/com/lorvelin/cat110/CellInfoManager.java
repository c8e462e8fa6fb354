/*
 * Turns the TelephonyManager's cell list into a JSON array that CellLocationManager merges with
 * the Wi-Fi list. Only GSM and LTE cells are kept, and each entry records whether the device is
 * registered on it.
 */
package com.lorvelin.cat110;

import android.content.Context;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// The serving and neighbour cells that the TelephonyManager sees.
public class CellInfoManager
{
    private TelephonyManager mTelephony;

    public CellInfoManager(Context context)
    {
        mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Each entry holds serving, type, mcc, mnc, two identity fields and dbm; for example, one
     * registered LTE cell gives [{"serving":true,"type":"lte",...,"tac":...,"ci":...,"dbm":...}].
     */
    public JSONArray cells() throws JSONException
    {
        JSONArray cells = new JSONArray();
        List<CellInfo> infos = null;
        // Reading the cells needs location permission; without it the SecurityException is
        // swallowed and the caller gets an empty array rather than an error.
        try
        {
            infos = mTelephony.getAllCellInfo();
        }
        catch (SecurityException e)
        {
        }
        // Both a denied read and a null list end in the same empty array.
        if (infos == null)
            return cells;

        for (CellInfo info : infos)
        {
            JSONObject cell = new JSONObject();
            cell.put("serving", info.isRegistered());
            // GSM cells are identified by lac and cid, LTE cells by tac and ci, so the two types
            // carry different keys.
            if (info instanceof CellInfoGsm)
            {
                CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                cell.put("type", "gsm").put("mcc", id.getMcc()).put("mnc", id.getMnc())
                        .put("lac", id.getLac()).put("cid", id.getCid())
                        .put("dbm", ((CellInfoGsm) info).getCellSignalStrength().getDbm());
            }
            else if (info instanceof CellInfoLte)
            {
                CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
                cell.put("type", "lte").put("mcc", id.getMcc()).put("mnc", id.getMnc())
                        .put("tac", id.getTac()).put("ci", id.getCi())
                        .put("dbm", ((CellInfoLte) info).getCellSignalStrength().getDbm());
            }
            else
            {
                // Any other radio type is skipped, so the array can be shorter than the list it
                // came from.
                continue;
            }
            cells.put(cell);
        }
        return cells;
    }
}
