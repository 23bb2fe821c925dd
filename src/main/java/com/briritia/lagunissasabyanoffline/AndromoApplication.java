package com.briritia.lagunissasabyanoffline;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

/**
 * Manages global application tasks such as retrieving and
 * storing static Resources and the Application Context.
 */
public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;
	private RefWatcher watcher;

	/**
	 * This method is called when the application is starting up
	 * before any activities, services, or receivers have been
	 * created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		watcher = RefWatcher.DISABLED;

		// Load static Resources and the Application Context
		resources = getResources();
		appContext = getApplicationContext();

		// Access the singleton instances so they are created at startup.
		AppSingleton singletonInstance = AppSingleton.Holder.INSTANCE;
		AppStartup.init();
		AppManager managerInstance = AppManager.Holder.INSTANCE;

	}

	/**
	 * The application context, for classes that need one without being given one.
	 */
	static Context getAppContext() {
		return appContext;
	}

	/**
	 * Enables multi-dex support before the application is created.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex.install goes after super and before onCreate so classes in secondary dex files
		// can already load when onCreate runs.
		super.attachBaseContext(base);

		// Enable multi-dex support
		android.support.multidex.MultiDex.install(this);

	}

}
