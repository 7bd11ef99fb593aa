import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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
		Headless.main(new String[] {"--rms", "memory", "--device", "PhoneDevice", "--propertiesjad", jad.getPath(), "GMIDlet"});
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
		return invoke(MethodHandles.lookup().unreflectConstructor(k), midlet); // see call()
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
				// A method handle, not Method.invoke: after 15 calls Method.invoke generates an
				// accessor class whose superclass the emulator's class loader cannot resolve.
				MethodHandle h = MethodHandles.lookup().unreflect(ms[i]);
				if (!(o instanceof Class))
					h = h.bindTo(o);
				return invoke(h, a);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object invoke(MethodHandle h, Object... a) throws Exception {
		try {
			return h.invokeWithArguments(a);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/** One logic pass (graphics null) and one drawing pass, as run() and paint() do. */
	static void frame(Object s) throws Exception {
		call(s, "update");
		Graphics g = shot();
		set(s, "graphics", g);
		set(s, "directGraphics", call(gameClass("com.nokia.mid.ui.DirectUtils"), "getDirectGraphics", g));
		call(s, "update");
		set(s, "keysPressed", 0);
		set(s, "keysReleased", 0);
		set(s, "graphics", null);
		set(s, "directGraphics", null);
	}

	/** Runs frames on the screen until the condition holds, at most n of them; false if it never did. */
	static boolean frames(Object s, int n, Callable<Boolean> until) throws Exception {
		for (int i = 0; i < n; i++) {
			if (until != null && until.call().booleanValue())
				return true;
			frame(s);
		}
		return until != null && until.call().booleanValue();
	}

	/** Presses a key on a screen driven by frame(): pressed for one frame, then released. */
	static void key(Object s, int code) throws Exception {
		call(s, "keyPressed", code);
		frame(s);
		call(s, "keyReleased", code);
		frame(s);
	}

	/** Texts drawn by the last frame() or look(), one a line, and the picture they were drawn on. */
	static String drawn = "";
	static Image picture;

	/** A fresh 128x128 picture's Graphics that also notes every string drawn. */
	static Graphics shot() {
		picture = Image.createImage(128, 128);
		final Graphics g = picture.getGraphics();
		final StringBuffer text = new StringBuffer();
		drawn = "";
		return new Graphics() {
			public void drawString(String str, int x, int y, int a) { drawn = text.append(str).append('\n').toString(); g.drawString(str, x, y, a); }
			public void setColor(int c) { g.setColor(c); }
			public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
			public void setFont(Font f) { g.setFont(f); }
			public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
			public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
			public void drawLine(int x, int y, int x2, int y2) { g.drawLine(x, y, x2, y2); }
			public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
			public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
			public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
			public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
			public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
			public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
		};
	}

	/** RGB of a pixel of the last picture. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		picture.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Runs c on the game's own event thread, between two frames of its loop, and returns its value. */
	static <T> T sync(final Callable<T> c) throws Exception {
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					result[0] = c.call();
				} catch (Throwable t) {
					result[1] = t;
				}
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("the game's thread did not answer");
		if (result[1] instanceof Exception)
			throw (Exception) result[1];
		if (result[1] != null)
			throw (Error) result[1];
		return (T) result[0];
	}

	/** Skips the splash pages and the story with fire until the main menu is open and takes keys. */
	static void toMenu() throws Exception {
		for (int i = 0; i < 40 && num(screen, "screenState") != 2; i++)
			press(FIRE);
		if (!waitFor("menuTimer", 8, 10000))
			throw new AssertionError("no main menu");
	}

	/** From the main menu: a new game, its opening pages read with fire, until the hero can walk. */
	static void play() throws Exception {
		press(FIRE);
		if (!waitFor("screenState", 3, 10000))
			throw new AssertionError("no new game");
		for (int i = 0; i < 40 && (num(screen, "pageIndex") != -1 || num(screen, "activeIndex") != -1); i++)
			press(FIRE);
		if (!waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !((Boolean) get(screen, "stagePending")).booleanValue() && num(screen, "messageTimer") == 0;
			}
		}, 10000))
			throw new AssertionError("the first scene did not open");
	}

	/** The first record of the game's record store "legend", or null when there is none. */
	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("legend", true);
		try {
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			return e.hasNextElement() ? e.nextRecord() : null;
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Makes data the first (only) record of "legend". */
	static void record(byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("legend", true);
		RecordEnumeration e = rs.enumerateRecords(null, null, false);
		if (e.hasNextElement())
			rs.setRecord(e.nextRecordId(), data, 0, data.length);
		else
			rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	/** One drawing pass of the shown screen, by its own paint on its own thread; returns the texts drawn. */
	static String look() throws Exception {
		return sync(new Callable<String>() {
			public String call() throws Exception {
				Game.call(screen, "paint", shot());
				return drawn;
			}
		});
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

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	static byte[] byteField(Object o, String name) throws Exception {
		return (byte[]) get(o, name);
	}

	static short[] shortField(Object o, String name) throws Exception {
		return (short[]) get(o, name);
	}
}
