/*
 * Shows a blank black screen while Updater checks for a newer "cargoking" build, sending the
 * publisher and version from Config. Each Updater outcome closes the activity except needUpdate,
 * which checkUpdate does not call. The screen therefore stays up only for the server check and any
 * update dialog or download.
 */
package com.telrira.cargoking;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.telrira.utils.UpdateInterface;
import com.telrira.utils.Updater;

public class UpgradeActivity extends Activity implements UpdateInterface {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);
		setContentView(layout);
		
		RequestParams normalParams = new RequestParams();
		normalParams.put("project", "cargoking");
		normalParams.put("channel", Config.getInstance().publisher);
		normalParams.put("version", Config.getInstance().version);
		// "code" carries the same version value as "version".
		normalParams.put("code", Config.getInstance().version);
		// This activity serves both as the Context for Updater's dialogs and as the callback
		// target.
		Updater.checkUpdate(normalParams, Config.getInstance().version, this, this);
		
	}

	@Override
	public void onSuccess() {
		Log.e("CANCEL","ON SUCCESS");
		finish();
	}

	@Override
	public void onCancel() {
		Log.e("CANCEL","ON CANCEL");
		finish();
	}

	@Override
	public void onFail() {
		Log.e("FAIL","ON FAIL");
		finish();
	}

	@Override
	public void needUpdate() {
	}

	@Override
	public void onContinue() {
		Log.e("FAIL","ON CONTINUE");
		finish();
	}
	
}
