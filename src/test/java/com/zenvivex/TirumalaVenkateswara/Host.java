/*
 * Stands in for the Android runtime around Audio41817 in Robolectric tests, so the activity and
 * its real services run together in one test thread. The constructor prepares fake media, routes
 * AsyncTasks to a paused executor, mounts storage and creates AudioService and AudioCacheService
 * so that binding to them returns their own binders. start builds the activity and pump then runs
 * everything it set off; pump and idleFor are called after each user action. The services map is
 * shared by binding, started commands and service(), so each class has exactly one instance until
 * finish destroys them all. The expected order is construct, place files if needed, start, act and
 * pump, finish.
 */
package com.zenvivex.TirumalaVenkateswara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Android would play: one live instance per service, bound and started
 * intents delivered to it, IntentService loopers, AsyncTasks and broadcasts run until quiet.
 * MediaPlayer accepts any source as a track of TRACK_MILLIS, and storage is mounted (the host's device).
 */
final class Host
{
	/**
	 * Every source reports this duration, so tests reach a track's end by letting this many
	 * milliseconds pass.
	 */
	static final int TRACK_MILLIS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled lazily by controller(), so a bound service and a started service of the same class
	 * are the same object.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * A started intent that filterEquals one of these is never delivered as a start command by
	 * pump.
	 */
	final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * AsyncTasks queue here and run only when pump calls runAll.
	 */
	final PausedExecutorService executor = new PausedExecutorService();
	ActivityController<Audio41817> controller;
	Audio41817 activity;
	/**
	 * Incremented before each delivery, so start commands get ids 1, 2, 3 and so on.
	 */
	private int startId;

	Host()
	{
		// Any data source is accepted as a track of TRACK_MILLIS with a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The action, component and null data must match the app's bind intent under filterEquals,
		// or the registered binder is not used.
		Intent audio = new Intent("com.zenvivex.TirumalaVenkateswara.audio.action.START", null, app, AudioService.class);
		bind(audio);
		bind(new Intent(app, AudioCacheService.class));
	}

	/** Creates Audio41817 as a launcher would and runs everything it starts. */
	static Host start()
	{
		return start(new Host());
	}

	/** As start(), on a host prepared beforehand (files put in place). */
	static Host start(Host host)
	{
		host.controller = Robolectric.buildActivity(Audio41817.class).setup();
		host.activity = host.controller.get();
		host.pump();
		return host;
	}

	private void bind(Intent intent)
	{
		bindIntents.add(intent);
		// Creates the service now and registers its onBind result, so the activity's bindService
		// connects to this very instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller(intent.getComponent().getClassName()).get().onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		return (T)controller(cls.getName()).get();
	}

	private ServiceController<? extends Service> controller(String className)
	{
		try {
			// asSubclass throws ClassCastException for a class that is not a Service.
			Class<? extends Service> cls = Class.forName(className).asSubclass(Service.class);
			ServiceController<? extends Service> controller = services.get(cls);
			if(controller == null) {
				controller = Robolectric.buildService(cls).create();
				services.put(cls, controller);
			}
			return controller;
		} catch(ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean isBindIntent(Intent intent)
	{
		for(Intent bound : bindIntents) {
			if(bound.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** Delivers started services and runs loopers, tasks and broadcasts until nothing is left. */
	void pump()
	{
		// Rounds are capped at 200 so that work which keeps rescheduling itself cannot hang a
		// test; the loop returns on the first round in which nothing ran.
		for(int round = 0; round < 200; round++) {
			boolean busy = false;
			Intent intent;
			while((intent = shadowOf(app).getNextStartedService()) != null) {
				// Started intents that match a bind intent are drained from the queue but not
				// delivered.
				if(!isBindIntent(intent)) {
					busy = true;
					controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
				}
			}
			for(Looper looper : ShadowLooper.getAllLoopers()) {
				// Background loopers whose thread has ended are skipped; the main looper is idled
				// last in the round.
				if(looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					busy = true;
				}
			}
			// runAll returns the number of tasks it ran, so any task run marks the round as busy.
			busy |= executor.runAll() > 0;
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			// Idling the main looper after the background work delivers their posted results
			// within the same round.
			if(!main.isIdle()) {
				main.idle();
				busy = true;
			}
			if(!busy) {
				return;
			}
		}
	}

	/** Lets ms of the main looper's clock pass (playback time), then pumps. */
	void idleFor(long ms)
	{
		// Advancing the main clock runs anything scheduled in that window, including the shadow
		// player's progress and its completion at TRACK_MILLIS.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		pump();
	}

	void finish()
	{
		if(controller != null) {
			// Lifecycle steps run in order: pause, then stop, then destroy.
			controller.pause().stop().destroy();
		}
		for(ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		// Clearing means a later controller() call builds and creates new service instances.
		services.clear();
	}
}
