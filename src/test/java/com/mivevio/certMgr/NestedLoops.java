package com.mivevio.certMgr;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * The plug-in's dialogs wait in a nested Looper.loop() on the main thread, which their handler
 * ends by throwing, as Android allows. Robolectric treats that as a crashed main looper and parks
 * it; this watcher hands it back its previous state, so the nested loop returns as on a device.
 */
final class NestedLoops {

	private NestedLoops() {
	}

	static void install() throws Exception {
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		Object shadow = Shadow.extract(Looper.getMainLooper());
		Field f = ShadowPausedLooper.class.getDeclaredField("looperControlService");
		f.setAccessible(true);
		Object service = f.get(shadow);
		Field state = service.getClass().getDeclaredField("state");
		state.setAccessible(true);
		Field queue = service.getClass().getDeclaredField("controlQueue");
		queue.setAccessible(true);
		Field lock = service.getClass().getDeclaredField("lock");
		lock.setAccessible(true);
		Class<?> empty = Class.forName(service.getClass().getName() + "$EmptyCancelableFuture");
		Constructor<?> wake = empty.getDeclaredConstructor();
		wake.setAccessible(true);
		Thread t = new Thread(() -> {
			Object before = null;
			while (true) {
				try {
					Thread.sleep(5);
					synchronized (lock.get(service)) {
						Object now = state.get(service);
						if (!"CRASHED".equals(now.toString())) {
							before = now;
							continue;
						}
						state.set(service, before);
					}
					((BlockingQueue<Object>) queue.get(service)).add(wake.newInstance());
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}, "nested-loops");
		t.setDaemon(true);
		t.start();
	}
}
