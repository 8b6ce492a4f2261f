/*
 * Asks a remote upgrade service whether newer firmware exists for a named device. checkUpgrade
 * sends the device name, a fixed token and a fixed version string through HttpUtils. A string
 * response is parsed by parseResponse, and code 0 means an upgrade. For an upgrade, the parsed
 * info is first stored in the shared FirmwareUpgradeManager, and then the listener gets a
 * FirmwareVersionInfo with the version and url; any other code calls onNoUpgrade. Empty names, no
 * network, non-string results and request failures all end without any listener call.
 */
package com.caltenex.ble.upgrade.checker;

import android.text.TextUtils;

import com.caltenex.ble.conn.bean.FirmwareVersionInfo;
import com.caltenex.ble.conn.listener.CheckUpgradeListener;
import com.caltenex.ble.conn.upgrade.FirmwareUpgradeManager;
import com.caltenex.ble.http.HttpUtils;
import com.caltenex.ble.http.callback.RequestCallback;
import com.caltenex.ble.upgrade.bean.FirmwareUpgradeInfo;
import com.caltenex.ble.util.LogUtils;
import com.caltenex.ble.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件升级检测
 */
public class FirmwareUpgradeChecker {
    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static FirmwareUpgradeChecker instance;

    private FirmwareUpgradeChecker() {
    }

    /**
     * Never returns null. On malformed JSON, or a field missing, it returns the object as filled up
     * to the failing field, with code -1 so that it is no upgrade.
     */
    private FirmwareUpgradeInfo parseResponse(String response) {
        FirmwareUpgradeInfo firmwareInfo = new FirmwareUpgradeInfo();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            firmwareInfo.setCode(code);

            // Only code 0 reads the four upgrade fields; for any other code they stay unset and
            // the code is kept as the server sent it.
            if (code == 0) {
                firmwareInfo.setVersion(jsonObject.getString("version"));
                firmwareInfo.setMd5(jsonObject.getString("md5"));
                firmwareInfo.setLog(jsonObject.getString("log"));
                firmwareInfo.setUrl(jsonObject.getString("url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Example: a body with code 0 and a version but no md5 sets the code and version, then
            // fails on md5, so the code becomes -1 and checkUpgrade reports no upgrade.
            firmwareInfo.setCode(-1);
        }

        return firmwareInfo;
    }

    public static FirmwareUpgradeChecker getInstance() {
        if (instance == null) {
            instance = new FirmwareUpgradeChecker();
        }

        return instance;
    }

    public void checkUpgrade(String deviceName, final CheckUpgradeListener onCheckUpgradeListener) {
        // Returns with no listener call, so a caller waiting for a result gets none in this case
        // or when the network is unavailable.
        if (TextUtils.isEmpty(deviceName)) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()){
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("token", "111111");
        params.put("version", "MOY-NM2-1.1.0");
        params.put("name", deviceName);

        String url = "https://api.firmware.example/iot/upgrade";
        HttpUtils.request(url, params, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof String) {
                    String response = (String) result;
                    LogUtils.log("response: " + response);
                    FirmwareUpgradeInfo firmwareInfo = parseResponse(response);
                    // FirmwareUpgradeManager gets the full info, including md5 and log, before the
                    // listener runs, while the listener itself sees only the version and url.
                    if (firmwareInfo != null && firmwareInfo.getCode() == 0) {
                        FirmwareVersionInfo versionInfo =
                                new FirmwareVersionInfo(firmwareInfo.getVersion(), firmwareInfo.getUrl());
                        FirmwareUpgradeManager.getInstance().setUpgradeInfo(firmwareInfo);
                        onCheckUpgradeListener.onUpgradeAvailable(versionInfo);
                    } else {
                        onCheckUpgradeListener.onNoUpgrade();
                    }

                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Only logged: neither listener method is called on failure.
                LogUtils.log("errorMessage: " + errorMessage);
            }
        });
    }
}
