package com.lannotra.murottal.abu.bakar.alshatri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric, which runs no started service and connects no bound one
 * by itself: each started or bound service intent reaches one live instance of the real service
 * class, a service that stopped itself is destroyed, the main looper is idled, and the media
 * player knows every data source (a track of {@link #TRACK_MILLIS}).
 */
final class Device {

	/** The length of every track the media player plays */
	static final int TRACK_MILLIS = 5000;

	/**
	 * The services that clients bind to: the player with any intent (its clients bind with their
	 * action intents), the others with a plain intent for their class.
	 */
	private static final Class<?>[] BOUND = { AudioService.class, AudioCacheService.class };

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
	private final Map<String, Integer> lastStartId = new HashMap<>();
	private final Map<String, List<Intent>> held = new HashMap<>();
	private int startId;

	Device() {
		newProcess();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		for (Class<?> cls : BOUND) {
			ComponentName name = new ComponentName(app, cls);
			Intent intent = new Intent(app, cls);
			Service service = controller(name).get();
			if (cls == AudioService.class) {
				shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
			} else {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
			}
		}
	}

	/**
	 * A new process, as between two runs on a real device: Robolectric keeps the app's static
	 * state from test to test, so the local receivers, the cache maps, the manager's playlist and
	 * the player instance of an earlier test are dropped.
	 */
	private static void newProcess() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(Audio503717_PlaylistManager.class, "currentPlaylist", null);
		ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
	}

	/** Opens the app the way the launcher does, from its launcher intent. */
	ActivityController<Audio503717> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio503717> controller = Robolectric.buildActivity(Audio503717.class, intent).setup();
		run();
		return controller;
	}

	/** Keeps a service class's started intents back, as a slower device would, until released */
	void hold(Class<?> cls) {
		held.put(cls.getName(), new ArrayList<>());
	}

	/** Hands the held intents of a service class on, in their order */
	void release(Class<?> cls) {
		for (Intent intent : held.remove(cls.getName())) {
			app.startService(intent);
		}
	}

	/** The live instance of a service class, or null */
	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> cls) {
		ServiceController<? extends Service> controller = live.get(cls.getName());
		return controller != null ? (S) controller.get() : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ServiceController<? extends Service> controller(ComponentName name) {
		ServiceController<? extends Service> controller = live.get(name.getClassName());
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class) Class.forName(name.getClassName())).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			live.put(name.getClassName(), controller);
		}
		return controller;
	}

	/** Delivers the started intents and idles the main looper once; true when anything was done */
	private boolean step() {
		boolean worked = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists each bind among the started services too: a bound service's plain or
			// START intent is its clients' bind, not a start.
			if ((intent.getAction() == null || intent.getAction().endsWith(".action.START"))
					&& isBound(intent.getComponent().getClassName())) {
				continue;
			}
			if (held.containsKey(intent.getComponent().getClassName())) {
				held.get(intent.getComponent().getClassName()).add(intent);
				continue;
			}
			ServiceController<? extends Service> controller = controller(intent.getComponent());
			lastStartId.put(intent.getComponent().getClassName(), ++startId);
			controller.withIntent(intent).startCommand(0, startId);
			worked = true;
		}
		for (String name : live.keySet().toArray(new String[0])) {
			Service service = live.get(name).get();
			Integer last = lastStartId.get(name);
			int stopId = shadowOf(service).getStopSelfId();
			if (shadowOf(service).isStoppedBySelf() && last != null && (stopId == 0 || stopId == last)
					&& !isBound(name)) {
				live.remove(name).destroy();
				worked = true;
			}
		}
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).idle();
			worked = true;
		}
		return worked;
	}

	private static boolean isBound(String name) {
		for (Class<?> cls : BOUND) {
			if (cls.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the device until the condition holds, for ten seconds at most */
	void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The device waited in vain");
			}
			sleep();
		}
	}

	/** Runs the device until nothing has happened for a quarter of a second */
	void run() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 10000;
		while (System.currentTimeMillis() - quietSince < 250 && System.currentTimeMillis() < end) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
