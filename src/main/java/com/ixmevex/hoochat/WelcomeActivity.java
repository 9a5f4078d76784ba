/*
 * Starting screen that makes sure a device id exists, then at once forwards to the main screen or
 * the guide and closes itself.
 */
package com.ixmevex.hoochat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixmevex.hoochat.utils.SPUtil;
import com.voip.api.LoginApi;

import java.util.UUID;

public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		SharedPreferences preferences = getSharedPreferences("device_info", MODE_PRIVATE);
		// A random UUID is written only when no id is stored, so the same id is kept across
		// launches; commit writes before navigation starts.
		if (TextUtils.isEmpty(preferences.getString("deviceId", null))) {
			preferences.edit().putString("deviceId", UUID.randomUUID().toString()).commit();
		}
		if (SPUtil.hasAccount()) {
			go2Main(false);
		} else {
			go2lunch(false);
		}
	}

	private void go2Main(boolean sync) {
		// Logs in with the saved account before MainActivity opens; finish takes this screen off
		// the back stack.
		LoginApi.login(SPUtil.getAccount());
		long initTime = App.getInstance().initTime;
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void go2lunch(boolean sync) {
		long initTime = App.getInstance().initTime;
		Intent intent = new Intent(this, GuideActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

}
