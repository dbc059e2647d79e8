/*
 * Holds a versioned config of type T. At construction it picks the newer of the locally stored
 * copy and the copy bundled in app resources. If the subclass gives a remote URL, a daemon timer
 * fetches from the https URL every ten minutes and falls back to a second http URL on IOException.
 * A successful parse replaces the config, stores the raw string under the storage key, and
 * notifies the listeners. Subclasses supply the URLs, resource id, storage key and parser.
 */
package com.misarel.gsp.android.config;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.AppTaskManager;
import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.exception.GspFormatException;
import com.misarel.gsp.android.utils.ContextUtils;
import com.misarel.gsp.android.utils.HeLog;
import com.misarel.gsp.android.utils.HttpUtils;

import java.io.IOException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DynamicConfigManager<T extends DynamicConfig> {
	public interface ConfigListener<T> {
		void onConfigChanged(T config);
	}

	private static final String TAG = DynamicConfigManager.class.getName();
	/**
	 * 10*60*1000 = 600000 ms between remote checks.
	 */
	private static final long CHECK_PERIOD = 10*60*1000; // 检查周期为10分钟

	/**
	 * Replaced on the timer thread by downloadConfigAndUpdate; its version is read into each
	 * request URL.
	 */
	protected T config;

	/**
	 * A concurrent queue, so listeners can be added while the timer thread iterates it.
	 */
	private Queue<ConfigListener> listeners = new ConcurrentLinkedQueue<ConfigListener>();

	public void addListener(ConfigListener listener) {
		listeners.add(listener);
	}

	/**
	 * Calls the abstract methods before the subclass constructor body runs, so their overrides
	 * must not depend on subclass fields.
	 */
	public DynamicConfigManager(Application app) {
		try {
			config = getLocalConfig(app);
		} catch (Exception e) {
			HeLog.e(TAG, "Unable to get local config", e);
			// Any failure to load a local config ends the process, including a missing bundled
			// config.
			System.exit(1);
		}

		final String configUrl = getRemoteUrl(app);
		if (!TextUtils.isEmpty(configUrl)) {
			// A daemon timer, so its thread does not keep the process alive.
			Timer timer = new Timer(getClass().getName(), true);
			final String appId = GspResConfig.getGspAppId(app);
			final String platform = GspResConfig.getDcPlatform(app);

			final Application finalApp = app;
			// The first run has delay 0, and the period is CHECK_PERIOD.
			AppTaskManager taskManager = new AppTaskManager(timer, new AppTaskManager.TaskFactory() {
				@Override
				public TimerTask createTask() {
					return new TimerTask() {
						@Override
						public void run() {
							// Rebuilt on each run so the version reflects the latest config. For
							// example, appId a1, version 3 and platform android give
							// "?appId=a1&version=3&platform=android". The values are appended
							// without URL encoding.
							String baseURL = configUrl + "?appId=" + appId + "&version=" + config.getVersion() + "&platform=" + platform;
							try {
								downloadConfigAndUpdate(baseURL, finalApp);
							} catch (IOException e) {
								HeLog.e(TAG, "can't get remote config from https server." + baseURL, e);
								// Only an IOException reaches here; parse errors are logged inside
								// downloadConfigAndUpdate and do not trigger the http fallback.
								String baseUrl_http = getRemoteUrl_http(finalApp);
								if(!TextUtils.isEmpty(baseUrl_http)) {
									baseUrl_http += "?appId=" + appId + "&version=" + config.getVersion() + "&platform=" + platform;
									try {
										downloadConfigAndUpdate(baseUrl_http, finalApp);
									} catch (IOException e1) {
										HeLog.e(TAG, "Unable to get  remote config from " + baseUrl_http, e1);
									}
								}

							}
						}
					};
				}
			}, 0, CHECK_PERIOD, false);
			taskManager.addApplicationEventListener();
			taskManager.schdule();
		}
	}

	protected abstract String getRemoteUrl(Context app);
	protected abstract String getRemoteUrl_http(Context app);

	/**
	 * Stored-copy failures are only logged, but the bundled copy is required. The bundled copy
	 * wins when the stored copy is absent or its version is not higher. For example, stored 5 vs
	 * bundled 5 picks bundled, and stored 6 vs bundled 5 keeps stored.
	 */
	private T getLocalConfig(Application app) throws GspException {
		T config = null;

		try {
			String localConfig = GspLocalStorage.getStringValueByKey(app, getStorageKey());
			if (!TextUtils.isEmpty(localConfig)) {
				config = parse(localConfig);
			}
		} catch (Exception e) {
			HeLog.e(TAG, "Unable to parse local config in local settings", e);
		}

		try {
			String apkConfigString = ContextUtils.getResDataToString(app, getResKey());
			if (TextUtils.isEmpty(apkConfigString)) {
				// This GspException and any parse error are not caught by the IOException handler
				// below, so they propagate to the constructor.
				throw new GspException("Unable to find correct apk config");
			}
			T apkConfig = parse(apkConfigString);
            if (config == null || config.getVersion() <= apkConfig.getVersion()) {
                config = apkConfig;
            }
		} catch (IOException e) {
			HeLog.e(TAG, "Unable to read raw config in apk", e);
            throw new GspException("Unable to read raw config in apk");
		}

		return config;
	}

	protected String stringFromUrl(String url) throws IOException {
		String result =  HttpUtils.stringFromUrl(url);
		Log.d(TAG, "get config from result : " + result);
		return result;
	}


	/**
	 * Remote configs replace the current one without a version comparison. The new config is
	 * written to storage before listeners run, and listeners run on the timer thread.
	 */
	protected void downloadConfigAndUpdate(String baseURL, Context context) throws IOException {
		Log.d(TAG, "get config from " + baseURL);

		try {
			String newConfigString = stringFromUrl(baseURL);
			T newConfig = parse(newConfigString);
			// A null parse result leaves the config, storage and listeners untouched.
			if (newConfig != null) {
				config = newConfig;

				// Persisting the raw string lets the next startup compare its version against the
				// bundled one.
				GspLocalStorage.setStringValueByKey(context, getStorageKey(), newConfigString);

				for (ConfigListener configListener : listeners) {
					configListener.onConfigChanged(newConfig);
				}
			}
		} catch (IOException e) {
			// The caller falls back to the http address.
			throw e;
		} catch (Exception e) {
			HeLog.e(TAG, "Unable to or parse remote config from " + baseURL, e);
		}
	}

	protected static String getLocale() {
		// Returns language and country joined by "_", such as "en_US" for "en" and "US".
		return GspMetaInfo.getInstance().getLanguage() + "_" + GspMetaInfo.getInstance().getCountry();
	}
	
	protected abstract int getResKey();

	protected abstract T parse(String content) throws GspFormatException;

	protected abstract GspLocalStorage.KEY getStorageKey();
}
