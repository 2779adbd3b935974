package emulator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator in this process, as its Headless starts it, with a record store in memory. */
public class Phone {
	public static MIDlet start(String midlet, String... properties) throws Exception {
		// Headless keeps its Common in a private field; taking it this way runs the emulator in
		// this JVM without Headless's main.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emulator = (Common) f.get(new Headless());
		// The record store lives in memory only. The system class loader puts the MIDlet's classes
		// on the test's classpath, so tests can read and set the same static fields the MIDlet
		// uses.
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader", midlet));
		args.addAll(Arrays.asList(properties));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A field of the object or of a class it extends, private or not. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name) throws Exception {
		// Walks up the superclasses; past the last one, the NoSuchFieldException is rethrown.
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}

	/** A screen that keeps the text and the images drawn on it. */
	public static class Screen extends Graphics {
		/**
		 * Strings and images in the order drawn; the other overridden calls do nothing.
		 */
		public final List<Object> drawn = new ArrayList<Object>();

		public void drawString(String s, int x, int y, int anchor) {
			drawn.add(s);
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			drawn.add(img);
		}

		public void setColor(int rgb) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void setFont(Font font) {
		}
	}
}
