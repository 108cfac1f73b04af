package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, as the program is started, and drives
 * it by key presses. The game's classes live in the emulator's MIDlet class loader, so their
 * fields and methods are reached by reflection.
 */
final class Phone {
	/**
	 * The negative codes are the arrow, fire and soft keys; 53 is the character code of '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY5 = 53;

	static Object midlet, menu, game, player;
	static DisplayAccess display;

	/**
	 * Both test classes call this; the null check keeps it to one MIDlet per JVM.
	 */
	static synchronized void start() throws Exception {
		if (midlet != null)
			return;
		org.microemu.app.Headless.main(new String[] {"Game.gameentry"});
		midlet = MIDletBridge.getMIDletAccess().midlet;
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		menu = get(midlet, "menu");
		game = get(menu, "transition");
		player = get(game, "player");
		Thread waker = new Thread(Phone::wakeTimers, "timer waker");
		// A daemon thread, so it never keeps the JVM alive after the tests end.
		waker.setDaemon(true);
		waker.start();
	}

	/**
	 * MicroEmulator's Timer can lose a new timer's first wake-up: its thread finds no task, lets go
	 * of the task list and then waits on it for ever, while schedule() adds the task and notifies in
	 * between. Notifying the menu's and the game's timers now and then lets them find their tasks.
	 */
	static void wakeTimers() {
		try {
			for (;;) {
				Thread.sleep(50);
				// Both timer fields are read again on each pass, because the game replaces its
				// timer or sets it to null.
				for (Object timer : new Object[] {get(menu, "timer"), get(game, "timer")}) {
					if (timer != null) {
						Object tasks = get(timer, "tasks");
						// notify needs the monitor of the list the timer thread waits on.
						synchronized (tasks) {
							tasks.notify();
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void press(int key) throws Exception {
		display.keyPressed(key);
		display.keyReleased(key);
		sync();
	}

	/** Waits until the display has handled the key events sent so far. */
	static void sync() throws Exception {
		CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so the key events sent so far have
		// been handled once the latch opens.
		display.getDisplay().callSerially(handled::countDown);
		if (!handled.await(20, TimeUnit.SECONDS))
			throw new AssertionError("the display handles no events");
	}

	/** Holds a game key until the game's tick has read it, then lets it go. */
	static void tap(int key, int bit) throws Exception {
		display.keyPressed(key);
		await("tick reads the key", () -> (i(game, "prevKeys") & bit) != 0);
		display.keyReleased(key);
		await("tick reads the release", () -> (i(game, "prevKeys") & bit) == 0);
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 5 ms for up to 60 s. On timeout, the message reports the game and menu
		// state.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting: " + what + "; game state " + get(game, "gameState") + ", menu open "
						+ get(game, "menuOpen") + ", time " + get(game, "timeLeft") + ", keys " + get(game, "keyState") + ", menu state " + get(menu, "state"));
			Thread.sleep(5);
		}
	}

	/** Puts a sprite at a position, as the game's own moves leave it. */
	static void at(Object sprite, int x, int y) throws Exception {
		set(sprite, "tileX", x);
		set(sprite, "tileY", y);
		// Brings the sprite's fine position in step with tileX and tileY.
		call(sprite, "updateFine");
	}

	static Object current() {
		return display.getCurrent();
	}

	static Class<?> type(String name) throws Exception {
		// The game's classes must come from the MIDlet's loader, because the same name in the test
		// loader is a different class.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	static String[] strings() throws Exception {
		return (String[]) field(type("Game.gameentry"), "strings").get(null);
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Walks up the superclasses, since a field may be declared on a parent class.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int i(Object o, String name) throws Exception {
		return ((Integer) get(o, name)).intValue();
	}

	static boolean b(Object o, String name) throws Exception {
		return ((Boolean) get(o, name)).booleanValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matches methods by name and argument count only and takes the first match.
				// invoke unboxes the arguments for primitive parameters.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static boolean musicPlaying() throws Exception {
		return b(get(get(menu, "musicPlayer"), "sound"), "playing");
	}
}
