/*
 * Logs in to the SDK with the oemCert, username and password extras of the launching intent and
 * prints what the SDK reports back. onCreate registers the activity as its own event listener
 * before calling login, so the SDK's callbacks reach it. A connection status other than login
 * success finishes the activity at once. After init completes, it prints each device with its
 * configs, queries messages and finishes when that result arrives.
 */
package com.lorvelin.cat110appsdk.example;

import android.os.Bundle;

import com.lorvelin.cat110appsdk.Cat110SDKActivity;

/**
 * The SDK's example: an OEM's activity that logs in with the oemCert, username and password of its intent and
 * prints the connection status, the devices with their configs and the newest messages.
 */
public class ExampleActivity extends Cat110SDKActivity implements Cat110SDKActivity.OnEventListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setEventListener(this);
		// A missing extra arrives here as null; the launcher always supplies the three extras,
		// with an empty string as the default.
		login(getIntent().getStringExtra("oemCert"), getIntent().getStringExtra("username"),
				getIntent().getStringExtra("password"), "");
	}

	public void onConnectionStatusChanged(int status, String reason, int refuseReason, long flag) {
		String[] names = {"", "login success", "wrong password", "login refused", "login timeout", "disconnected"};
		System.out.println("connection status " + status + " (" + names[status] + ")");
		// Finishing is what ends the launcher's idle wait, so every failed status must lead here.
		if (status != CONNECTION_STATUS_LOGIN_SUCCESS) {
			finish();
		}
	}

	public void onInitComplete() {
		for (int i = 0; i < getDeviceCount(); i++) {
			Device device = getDeviceItem(i);
			System.out.println("device " + device.pid);
			// Configs form one flat list shared by all devices, so each device scans all of it and
			// keeps the entries whose pid matches its own.
			for (int j = 0; j < getConfigCount(); j++) {
				Config config = getConfigItem(j);
				if (config.pid == device.pid) {
					System.out.println("  " + config.configName + " = " + config.configValue);
				}
			}
		}
		// Both outcomes of the query call finish the activity, so after a successful login the run
		// ends once the message result arrives.
		queryMsgList(0, 9, new OnQueryMsgListResultListener() {
			public void onResult(int count, MsgItem[] msgList) {
				// A negative count means no messages are available; the loop then runs zero times,
				// and a count of 0 also prints nothing below the header line.
				System.out.println(count < 0 ? "messages not available" : count + " newest messages");
				for (int i = 0; i < count; i++) {
					System.out.println("  device " + msgList[i].pid + ": " + msgList[i].content);
				}
				finish();
			}
		});
	}

	public void onRefreshDeviceList() {
	}

	public void onRefreshConfigList() {
	}

	public void onRefreshMsgList() {
	}

	public void onRefreshConfigItem(long pid, String configName) {
	}

	public void onRefreshMsgCount() {
	}

	public void onRefreshLoginName(String loginName) {
		System.out.println("logged in as " + loginName);
	}

	public void onLocalDataPrepared() {
	}

	public void onQuit() {
	}
}
