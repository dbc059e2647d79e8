/*
 * Base activity that forwards each lifecycle callback, activity result, back press and permission
 * result to the shared HeSDKCoreHelper singleton, passing itself so the helper can act on this
 * activity. Each override runs the superclass method first, so the helper sees every callback
 * after the framework's own handling.
 */
package com.misarel.hei.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.misarel.hei.android.helper.HeSDKCoreHelper;

public class HeSDKActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HeSDKCoreHelper.getInstance().onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		HeSDKCoreHelper.getInstance().onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		HeSDKCoreHelper.getInstance().onNewIntent(this, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		HeSDKCoreHelper.getInstance().onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		HeSDKCoreHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HeSDKCoreHelper.getInstance().onDestroy(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		HeSDKCoreHelper.getInstance().onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		HeSDKCoreHelper.getInstance().onRestart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		HeSDKCoreHelper.getInstance().onStop(this);
	}

	@Override
	public void onBackPressed() {
		// With no fragments to pop, the default super call has already asked the activity to
		// finish by the time the helper is told, so the helper cannot cancel the back press from
		// here.
		super.onBackPressed();
		HeSDKCoreHelper.getInstance().onBackPressed(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		HeSDKCoreHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

}
