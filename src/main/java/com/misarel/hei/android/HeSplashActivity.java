/*
 * Full-screen splash that shows an optional channel image from assets and, after 1.5 s, starts the
 * game's main activity named in configuration, passing on its launch extras. The configured
 * orientation both locks the screen ("landscape", "portrait", otherwise sensor rotation) and picks
 * the asset, "landscape.png" or "portrait.png". In "sensor" mode the image follows the current
 * configuration and is swapped when a configuration change is delivered. The image is loaded only
 * when the channel's adapter and its UI adapter exist and report a splash. The launch timer is
 * posted on each resume and cleared on pause, so a paused splash never launches the game and a
 * resumed one waits the full delay again.
 */
package com.misarel.hei.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.adapter.ChannelAdapterFactory;
import com.misarel.hei.adapter.function.UIAdapterBase;
import com.misarel.hei.android.utils.HeLog;

import java.io.IOException;
import java.io.InputStream;

public class HeSplashActivity extends Activity{

	private static final String TAG = "[HeSplashActivity] ";
	private String channelName = "";
	/**
	 * Delay in milliseconds before the main activity is started.
	 */
	private static final long TIME_SHOW_CHANNEL_LOGO = 1500;
	private String orientation;
	private FrameLayout layout;
	private ImageView imageview;
	/**
	 * Created while the activity is constructed on the main thread, so delayed runnables run on
	 * the main looper.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final View v = getWindow().getDecorView();

		int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
		v.setSystemUiVisibility(flag);
		channelName = HeSDKBuilder.getInstance().getChannelName();
		orientation = HeSDKBuilder.getInstance().getOrientation();

		if (orientation.equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation.equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Any other value, including "sensor", lets the device sensor rotate the screen. Only
			// "sensor" later gets an image; other unknown values go straight to the main activity.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		layout = new FrameLayout(this);
		ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(rootParams);
		layout.setBackgroundColor(Color.WHITE);
		setContentView(layout);
		imageview = new ImageView(this);
		layout.setBackgroundColor(Color.WHITE);
		ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageview.setLayoutParams(imageParams);
		// FIT_CENTER keeps the image's aspect ratio, leaving the white background visible around
		// it.
		imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(imageview);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume posts its own delayed launch; onPause removes it.
		showChannelSplash();

		//闪屏1.5s
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// An unknown orientation has already started the main activity.
				if (!isFinishing()) {
					goMainActivity();
				}
			}
		}, TIME_SHOW_CHANNEL_LOGO);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A null token removes every pending callback and message on this handler, including the
		// delayed launch.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Locked orientations keep the image chosen on resume.
		if (orientation.equals("sensor")) {
			// 横竖屏切换
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				showChannelSplash("portrait");
			}
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				showChannelSplash("landscape");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Returning true consumes the key, so back cannot close the splash before the timer
			// fires.
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME://禁用home键
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	private void showChannelSplash() {
		if (orientation.equals("sensor")) {
			// An undefined orientation matches neither branch and leaves whatever image is already
			// shown.
			int ori = getResources().getConfiguration().orientation;
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				// 横屏
				showChannelSplash("landscape");
			} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
				// 竖屏
				showChannelSplash("portrait");
			}
		} else if (orientation.equals("landscape")) {
			showChannelSplash("landscape");
		} else if (orientation.equals("portrait")) {
			showChannelSplash("portrait");
		} else {
			HeLog.d(TAG + "  横竖屏设置异常 ");
			goMainActivity();
		}

	}

	private void showChannelSplash(String orientation) {
		HeLog.d(TAG + "showChannelSplash : " + channelName);
		ChannelAdapterBase channelAdapterBase = ChannelAdapterFactory.getInstance().getChannelAdapter(channelName);
		if (null != channelAdapterBase) {
			UIAdapterBase uiAdapterBase = channelAdapterBase.getUIAdapter();
			if (null != uiAdapterBase) {
				if (uiAdapterBase.hasChannelSplash()) {
					String splashName = orientation + ".png";
					splashName = splashName.toLowerCase();
					HeLog.d(TAG + "showChannelSplash splashName: " + splashName);
					// A missing asset is caught in getImageBit and gives null, which clears the
					// image and leaves the white background.
					Bitmap bitmap = getImageBit(splashName);
					imageview.setImageBitmap(bitmap);
				} else {
					HeLog.d(TAG + "  hasChannelSplash false ");
				}
			} else {
				HeLog.d(TAG + "  UIAdapterBase NULL ");
			}
		} else {
			HeLog.d(TAG + "  ChannelAdapterBase NULL ");
		}
	}

	private Bitmap getImageBit(String filename) {
		Bitmap bitmap = null;

		AssetManager am = getResources().getAssets();
		try {
			HeLog.i("Splash, get assets, fileName = " + filename);
			InputStream is = am.open(filename);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void goMainActivity() {
		String mainClassName = HeSDKBuilder.getInstance().getMainClassName();

		HeLog.i(TAG + " get assets, mainClassName = " + mainClassName);
		Intent intent = new Intent();

		// With no main class configured, the splash is not finished and stays on screen, and the
		// next resume posts the timer again.
		if (!TextUtils.isEmpty(mainClassName)) {
			intent.setClassName(this, mainClassName);
			// A launch from a notification carries its extras on to the game (HeSDKPushHelper.getLaunchIntent).
			intent.putExtras(getIntent());
			startActivity(intent);
			// Finishing removes the splash from the back stack, so leaving the game does not
			// return to it.
			finish();
		} else {
			HeLog.i(TAG + " get assets, mainClassName faile 游戏主启动项未配置 请检查配置文件是否存在 mainClassName");
		}
	}

}
