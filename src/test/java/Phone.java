/*
 * Runs the MIDlet headless for the tests: start launches it with the device file and built classes
 * and waits for the sound prompt, press and keys push device buttons and wait for the game to
 * react, and get, set, saved and save reach the game's classes through the MIDlet's own class
 * loader. That loader is remembered by start, so every other helper needs start to have run.
 */
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: the MIDlet in MicroEmulator's Headless host, loaded from the built classes as the
 * host loads them, with keys pressed on the device's buttons and the game's fields read through
 * the MIDlet's class loader.
 */
public class Phone {

	/**
	 * The MIDlet of the latest start; running checks its context, so it stays set after quit.
	 */
	private static MIDlet midlet;
	private static ClassLoader loader;

	/** A fresh MIDlet (any earlier one is quit first), run until the sound prompt; options go to the host. */
	public static void start(String... options) throws Exception {
		// Quitting first means each test starts with no earlier MIDlet left running.
		quit();
		// Host options from the caller go before the device arguments and the MIDlet class name.
		String[] args = {"--device", "device/device.xml", "--appclasspath", "target/classes", "Gamelet"};
		String[] all = new String[options.length + args.length];
		System.arraycopy(options, 0, all, 0, options.length);
		System.arraycopy(args, 0, all, options.length, args.length);
		Headless.main(all);
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		waitFor(7);
	}

	/** Ends the running MIDlet the way its own exit does. */
	public static void quit() throws Exception {
		// Nothing to stop before the first start or once the MIDlet has ended.
		if (loader != null && running()) {
			cls("GameCanvas").getMethod("requestStop").invoke(null);
			ended();
		}
	}

	/** Waits up to ten seconds for the MIDlet to be destroyed; true once it is. */
	public static boolean ended() throws Exception {
		// 200 polls of 50 ms give the ten seconds.
		for (int i = 0; i < 200 && running(); i++) {
			Thread.sleep(50);
		}
		return !running();
	}

	/** True until the MIDlet is destroyed. */
	public static boolean running() {
		return MIDletBridge.getMIDletContext(midlet) != null;
	}

	public static Class<?> cls(String name) throws Exception {
		// Resolving through the MIDlet's loader reaches the classes the running MIDlet uses, with
		// their static state.
		return Class.forName(name, true, loader);
	}

	/** Presses and releases a button of the device file (UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0-9), then waits for the frame after the one that reads it. */
	public static void press(String name) throws Exception {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals(name)) {
				// keyPressed zeroes idleFrames, and each frame after counts it up
				set("GameCanvas", null, "idleFrames", Integer.MIN_VALUE);
				input.buttonPressed((J2SEButton) button, '\0');
				input.buttonReleased((J2SEButton) button, '\0');
				// Starting from MIN_VALUE, the count only reaches 2 if the press reset it, so
				// frames that missed the key cannot end the wait; the loop gives up after about
				// ten seconds or when the MIDlet ends.
				for (int i = 0; i < 1000 && running() && get("GameCanvas", null, "idleFrames") < 2; i++) {
					Thread.sleep(10);
				}
				return;
			}
		}
		// A name not among the device's buttons is an error rather than a silent no-op.
		throw new IllegalArgumentException(name);
	}

	public static int state() throws Exception {
		return get("GameScreen", null, "currentState");
	}

	/** Waits up to ten seconds for the screen to reach a state. */
	public static void waitFor(int state) throws Exception {
		for (int i = 0; i < 200 && state() != state; i++) {
			Thread.sleep(50);
		}
		// Checked once more after the wait so the message shows the state actually reached.
		if (state() != state) {
			throw new AssertionError("state " + state() + ", expected " + state);
		}
	}

	/** An int field of the class, static when target is null. */
	public static int get(String cls, Object target, String name) throws Exception {
		Field field = cls(cls).getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(target);
	}

	public static void set(String cls, Object target, String name, int value) throws Exception {
		Field field = cls(cls).getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(target, value);
	}

	/** A value of the save bytes, as GameCanvas.readPacked reads it. */
	public static int saved(int param, int offset) throws Exception {
		return (Integer) cls("GameCanvas").getMethod("readPacked", int.class, int.class).invoke(null, param, offset);
	}

	public static void save(int value, int param, int offset) throws Exception {
		cls("GameCanvas").getMethod("writePacked", int.class, int.class, int.class).invoke(null, value, param, offset);
	}

	/** Presses each button in turn, waiting for a state after each one that names it ("SELECT:6"). */
	public static void keys(String... presses) throws Exception {
		for (String press : presses) {
			// Text after the colon is the state to wait for; without it only press's own frame
			// wait applies.
			String[] parts = press.split(":");
			press(parts[0]);
			if (parts.length > 1) {
				waitFor(Integer.parseInt(parts[1]));
			}
		}
	}

	/** The running GameScreen. */
	public static Object screen() throws Exception {
		// gameView is a public field of Gamelet, while scene is private to GameCanvas and needs
		// setAccessible.
		Object canvas = cls("Gamelet").getField("gameView").get(midlet);
		Field scene = cls("GameCanvas").getDeclaredField("scene");
		scene.setAccessible(true);
		return scene.get(canvas);
	}

	public static Object model() throws Exception {
		return cls("GameScreen").getField("model").get(screen());
	}
}
