import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless mode (once per test JVM;
 * surefire forks one JVM per test class) and reaches the game by reflection, because the
 * emulator loads the game's classes with its own class loader.
 */
final class Game {
	// Key codes as MicroEmulator's default device sends them.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MIDlet midlet;
	static Canvas screen;

	/** Starts the MIDlet with the given application properties ("name: value" lines). */
	static void start(String properties) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: dungeon, , GMIDlet\nMIDlet-Name: dungeon\nMIDlet-Vendor: dungeon\n"
				+ "MIDlet-Version: 1.0.0\n" + properties);
		w.close();
		Headless.main(new String[] {"--rms", "memory", "--propertiesjad", jad.getPath(), "GMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (screen = (Canvas) Display.getDisplay(midlet).getCurrent()) != null;
			}
		}, 5000);
	}

	/** A second DungeonScreen on the running MIDlet, not shown and not run by the loop. */
	static Object newScreen() throws Exception {
		Class c = midlet.getClass().getClassLoader().loadClass("DungeonScreen");
		Constructor k = c.getConstructor(new Class[] {midlet.getClass()});
		return k.newInstance(new Object[] {midlet});
	}

	static Class gameClass(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	static Field field(Class c, String name) throws Exception {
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

	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = field(o.getClass(), name);
		Class t = f.getType();
		if (value instanceof Number && t != value.getClass()) {
			Number n = (Number) value;
			value = t == byte.class ? (Object) new Byte(n.byteValue()) : t == short.class ? (Object) new Short(n.shortValue())
					: t == int.class ? (Object) new Integer(n.intValue()) : (Object) new Long(n.longValue());
		}
		f.set(o, value);
	}

	/** Calls the method of that name and argument count; numbers are narrowed to its types. */
	static Object call(Object o, String name, Object... args) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			Method[] ms = c.getDeclaredMethods();
			for (int i = 0; i < ms.length; i++) {
				Class[] p = ms[i].getParameterTypes();
				if (!ms[i].getName().equals(name) || p.length != args.length)
					continue;
				Object[] a = new Object[args.length];
				for (int j = 0; j < a.length; j++) {
					a[j] = args[j];
					if (args[j] instanceof Number) {
						Number n = (Number) args[j];
						a[j] = p[j] == byte.class ? (Object) new Byte(n.byteValue()) : p[j] == short.class
								? (Object) new Short(n.shortValue()) : (Object) new Integer(n.intValue());
					}
				}
				ms[i].setAccessible(true);
				try {
					return ms[i].invoke(o instanceof Class ? null : o, a);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** One logic pass (graphics null) and one drawing pass, as run() and paint() do. */
	static void frame(Object s) throws Exception {
		call(s, "update");
		Image img = Image.createImage(128, 128);
		Graphics g = img.getGraphics();
		set(s, "graphics", g);
		set(s, "directGraphics", call(gameClass("com.nokia.mid.ui.DirectUtils"), "getDirectGraphics", g));
		call(s, "update");
		set(s, "keysPressed", 0);
		set(s, "keysReleased", 0);
		set(s, "graphics", null);
		set(s, "directGraphics", null);
	}

	/** Presses and releases a key on the shown screen through the emulator, as the phone does. */
	static void press(int code) throws Exception {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(code);
		Thread.sleep(150);
		da.keyReleased(code);
		Thread.sleep(150);
	}

	/** Holds a key down for the given time. */
	static void hold(int code, long ms) throws Exception {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(code);
		Thread.sleep(ms);
		da.keyReleased(code);
		Thread.sleep(150);
	}

	static boolean waitFor(Callable<Boolean> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.call().booleanValue())
				return true;
			Thread.sleep(20);
		}
		return c.call().booleanValue();
	}

	/** Waits until the named numeric field of the shown screen has the value. */
	static boolean waitFor(final String name, final int value, long ms) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return num(screen, name) == value;
			}
		}, ms);
	}
}
