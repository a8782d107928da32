package com.selberio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The system's part for the app's started services and alarms: each service the app started is
 * created once and given its intents, runs until it stops itself, and is then destroyed; the
 * alarms the app set fire on the main thread when the clock passes their time.
 */
public class SystemServices {
	/**
	 * One controller per component, so a second start of a running service reuses the instance
	 * instead of creating it again.
	 */
	private final Map<ComponentName, ServiceController<? extends Service>> mRunning = new HashMap<ComponentName, ServiceController<? extends Service>>();
	/**
	 * The newest start id each running service was given. A service is destroyed only when its
	 * stopSelf id equals this, so stopping for an earlier start does not end it while later
	 * intents are pending.
	 */
	private final Map<ComponentName, Integer> mLastStart = new HashMap<ComponentName, Integer>();
	/**
	 * Start ids are shared by all services and count up from 1 for the life of this host.
	 */
	private int mStartId;

	public SystemServices() {
		// Alarms set through AlarmManager are then posted to the main looper, to fire when its
		// clock passes their time.
		ShadowAlarmManager.setAutoSchedule(true);
	}

	/**
	 * Runs every service the app has started, and those these start in turn, until each has
	 * stopped itself (at most 60 s), while the main thread goes on.
	 */
	@SuppressWarnings("unchecked")
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// Only rounds with no queued intent sleep, each for 10 ms, so 6000 rounds bound the wait
		// at about 60 s. After that the method returns with the services still running.
		for (int i = 0; i < 6000; i++) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				ComponentName name = intent.getComponent();
				ServiceController<? extends Service> service = mRunning.get(name);
				if (service == null) {
					try {
						service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
					mRunning.put(name, service);
				}
				// The counter is incremented first, so the first start id is 1.
				mLastStart.put(name, ++mStartId);
				service.withIntent(intent).startCommand(0, mStartId);
				// All queued start intents are delivered before the main thread runs, including
				// those a service started from its own startCommand.
				continue;
			}
			// Nothing queued and nothing running: every service has stopped.
			if (mRunning.isEmpty()) {
				return;
			}
			// Runs what the services posted to the main thread, which may be where they call
			// stopSelf.
			shadowOf(Looper.getMainLooper()).idle();
			for (Iterator<Map.Entry<ComponentName, ServiceController<? extends Service>>> it = mRunning.entrySet().iterator(); it.hasNext();) {
				Map.Entry<ComponentName, ServiceController<? extends Service>> e = it.next();
				// Every key in mRunning has an entry in mLastStart, so the unboxing here always
				// has a value.
				if (shadowOf(e.getValue().get()).getStopSelfId() == mLastStart.get(e.getKey())) {
					e.getValue().destroy();
					// The entry is removed through the iterator, so a later start of the same
					// component builds and creates a new instance.
					it.remove();
					// what it posted to the main thread before it stopped lands now
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
			try {
				// Gives the services' own threads time to reach stopSelf between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the run early, and services still running stay in the map.
				return;
			}
		}
	}
}
