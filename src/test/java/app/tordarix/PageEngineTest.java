/*
 * Runs the Tordarix MIDlet in MicroEmulator once for the whole class and checks its page engine
 * from outside. Keys enter through the emulator's display access, and each step waits on the event
 * thread. Private state such as sel, menu, contentY and translateX is read with Phone.get. Pages
 * come from the suite's resources or from bytes built in a test, and all tests share the one
 * PageView.
 */
package app.tordarix;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import emulator.Phone;

/** The page engine as the Tordarix MIDlet runs it in MicroEmulator: keys go in through the emulator's display. */
public class PageEngineTest {
	/**
	 * These match the name and version that the start page shows from the manifest, so pages
	 * opened here format {0} and {1} the same way.
	 */
	static final Object[] STRINGS = { "Tordarix Suite", "1.1.0" };
	static PageView view, start;
	static int up, down, fire;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The manifest is passed as the JAD properties so that getAppProperty finds MIDlet-Name
		// and MIDlet-Version.
		Phone.start("app.tordarix.Tordarix", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF");
		view = PageView.getInstance();
		await(() -> current() != null);
		start = opened();
		// Game actions map to device-specific key codes, so the codes are asked of the canvas.
		up = view.getKeyCode(Canvas.UP);
		down = view.getKeyCode(Canvas.DOWN);
		fire = view.getKeyCode(Canvas.FIRE);
	}

	@Test
	public void startPageShowsItsItemsAndFocusesTheFirstShortcutAboveMidScreen() throws Exception {
		Widget[] list = Phone.get(start, "list");
		assertEquals("Tordarix Suite", texts((Widget) Phone.get(start, "nav_center")));
		assertTrue(list[0] instanceof ImageItem);
		assertTrue(texts(list).startsWith("Welcome to Tordarix Suite, version 1.1.0. 1. Open the second page 2. Up"));
		int sel = num(start, "sel");
		assertEquals("1. Open the second page", texts(list[sel]));
		assertEquals(1, list[sel].getLayer());
		// The focused item is the one with shortcut 1, and its yp entry lies above mid_max.
		assertTrue(((int[]) Phone.get(start, "yp"))[sel] < num(start, "mid_max"));
		assertTrue(flag(list[sel], "focused"));
		assertFalse(flag(list[1], "focused"));
		assertEquals(view.getWidth(), PageView.getCanvasWidth());
		assertEquals(view.getHeight(), PageView.getCanvasHeight());
	}

	@Test
	public void upAndDownMoveTheFocusScrollAndOpenTheMenuAtTheEnds() throws Exception {
		PageView p = show(open("start.page"));
		// Up opens the menu instead of moving the focus or the page. KEY_NUM0 then closes the menu
		// again.
		key(up); // at the top, before the first focusable item
		assertTrue(flag(p, "menu"));
		assertEquals(2, num(p, "sel"));
		assertEquals(0, num(p, "contentY"));
		key(Canvas.KEY_NUM0);
		key(down); // the next item is on screen: the focus moves, the page does not
		Widget[] list = Phone.get(p, "list");
		assertTrue(flag(list[3], "focused") && !flag(list[2], "focused"));
		assertEquals(3, num(p, "sel"));
		assertEquals(0, num(p, "contentY"));
		// bottom is the contentY of a page scrolled to its end. It is negative because start.page
		// is taller than its content area.
		int bottom = num(p, "contentH") - num(p, "pageBottom");
		assertTrue(bottom < 0);
		// The 20-press cap keeps a failing run from spinning. Down must reach the last item and
		// then open the menu.
		for (int i = 0; i < 20 && !flag(p, "menu"); i++)
			key(down);
		assertTrue(flag(p, "menu"));
		assertEquals(7, num(p, "sel")); // the last item, and the page scrolled to its end
		assertEquals(bottom, num(p, "contentY"));
		key(Canvas.KEY_NUM0);
		// Going all the way up must bring contentY back to 0 before the menu opens at the top.
		for (int i = 0; i < 20 && !flag(p, "menu"); i++)
			key(up);
		assertTrue(flag(p, "menu"));
		assertEquals(0, num(p, "contentY"));
	}

	@Test
	public void fireRunsTheFocusedItemAndTheNextPageSlidesIn() throws Exception {
		PageView p = show(open("start.page"));
		key(fire);
		// Fire on the focused item replaces the view's delegate at once, before the slide ends.
		PageView second = current();
		assertNotSame(p, second);
		key(down); // still sliding: ignored
		// The slide is still running, so down did not move the new page's focus away from 0.
		assertTrue(num(second, "translateX") != 0);
		assertEquals(0, num(second, "sel"));
		assertFalse(flag(second, "menu"));
		await(() -> settled(second));
		assertEquals(0, num(second, "translateX"));
		assertEquals("Second page", texts((Widget) Phone.get(second, "nav_center")));
		key(down);
		assertEquals(1, num(second, "sel"));
	}

	@Test
	public void digitKeysRunTheItemOrOptionOfThatShortcut() throws Exception {
		PageView p = show(open("start.page"));
		key(down); // the focus is on item 2 now
		// A digit runs the item whose layer equals it, whichever item has the focus.
		key(Canvas.KEY_NUM1);
		assertEquals("Second page", texts((Widget) Phone.get(opened(), "nav_center")));
		p = show(open("start.page"));
		key(Canvas.KEY_STAR);
		// With the menu open, the digit picks the option of that number, and option 2 also opens
		// the second page.
		key(Canvas.KEY_NUM2); // in the menu: option 2
		assertNotSame(p, current());
		assertEquals("Second page", texts((Widget) Phone.get(opened(), "nav_center")));
	}

	@Test
	public void otherKeysToggleTheMenuWhereUpDownChooseAndFireRuns() throws Exception {
		PageView p = show(open("start.page"));
		// The menu options are Choice items, and selMenu marks the focused one.
		Choice[] options = Phone.get(p, "menuItems");
		key(Canvas.KEY_NUM0);
		assertTrue(flag(p, "menu"));
		assertTrue(flag(options[0], "focused"));
		key(down);
		assertEquals(1, num(p, "selMenu"));
		key(up);
		assertEquals(0, num(p, "selMenu"));
		key(down);
		assertEquals(2, num(p, "sel")); // the page's focus stays
		key(Canvas.KEY_NUM0);
		assertFalse(flag(p, "menu"));
		key(Canvas.KEY_STAR);
		assertTrue(flag(p, "menu"));
		key(fire);
		assertEquals("Second page", texts((Widget) Phone.get(opened(), "nav_center")));
	}

	@Test
	public void missingAndBrokenPagesShowAMessage() throws Exception {
		show(open("second.page"));
		// openPage catches the IOException from openInput and loads an empty page that shows the
		// message, so that page has one item and no nav_center.
		key(Canvas.KEY_NUM2); // opens missing.page
		PageView missing = opened();
		Widget[] list = Phone.get(missing, "list");
		assertEquals(1, list.length);
		assertEquals("Unable to render page\nNo resource missing.page", Phone.get(list[0], "text"));
		assertNull(Phone.get(missing, "nav_center"));
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// The first 40 bytes of start.page make a page cut off partway, which must end in the same
		// message.
		for (DataInputStream in = ((GameSession) AppHolder.session).openInput("start.page"); page.size() < 40;)
			page.write(in.read());
		PageView broken = show(load(page.toByteArray()));
		list = Phone.get(broken, "list");
		assertEquals(1, list.length);
		assertTrue(texts(list).startsWith("Unable to render page"));
	}

	@Test
	public void progressBarIsDrawnInTheFooter() throws Exception {
		PageView p = show(open("start.page"));
		// Points inside the footer bar just right of nav_center, three pixels below the content
		// area, in hbuf coordinates.
		int x = ((Widget) Phone.get(p, "nav_center")).getWidth() + 2, y = num(p, "contentH") + 3;
		int right = x + num(p, "pctBarWidth") - 2;
		assertEquals(0x242455, pixel(p, x + 1, y)); // the footer's bar colour
		p.setShowProgress(true);
		p.setProgress(40);
		assertTrue(flag(p, "showProgress"));
		assertEquals("40%", Phone.get(p, "pct"));
		// The fill appears only after a repaint, so the pixel is polled.
		await(() -> pixel(p, x + 1, y) == 0x00FF00); // filled part
		// At 40% the fill stops short of the bar's right end, which keeps its own colour.
		assertEquals(0x484855, pixel(p, right, y)); // the rest of the bar
	}

	@Test
	public void awaitReadyWaitsForSignalReady() throws Exception {
		PageView p = open("start.page");
		Thread waiter = new Thread(p::awaitReady);
		waiter.start();
		// Being still blocked after 200 ms shows that awaitReady waits. signalReady, called from
		// another thread, must then release it within 5 s.
		waiter.join(200);
		assertTrue(waiter.isAlive());
		new Thread(p::signalReady).start();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}

	@Test
	public void adSpecParsesTextAndBinaryFormsWithPlaceholders() throws Exception {
		Hashtable<String, Object> names = new Hashtable<>();
		names.put("who", "Ann");
		Object[] strings = { "7", "help" };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// This is the text form: writeUTF gives the short length and the bytes that AdSpec reads.
		// "{0}" becomes "7", trimmed to code 7, while "{1}.page" becomes "help.page" and "{who}"
		// becomes "Ann".
		d.writeUTF("admgr:2, {0} ,9,{1}.page,{who}");
		// This is the binary form: length -1, then type, code and value as ints, then an argument
		// count. Each argument is tagged: 1 for a UTF string, 2 for short-length bytes, 3 for an
		// int.
		d.writeShort(-1);
		d.writeInt(4); d.writeInt(5); d.writeInt(6);
		d.write(3);
		d.write(1); d.writeUTF("{1} for {who}");
		d.write(2); d.writeShort(2); d.write(new byte[] { 8, 9 });
		d.write(3); d.writeInt(42);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		AdSpec text = new AdSpec(in, strings, names), bin = new AdSpec(in, strings, names);
		assertArrayEquals(new int[] { 2, 7, 9 }, new int[] { text.type, text.code, text.value });
		assertArrayEquals(new Object[] { "help.page", "Ann" }, text.args);
		assertArrayEquals(new int[] { 4, 5, 6 }, new int[] { bin.type, bin.code, bin.value });
		assertArrayEquals(new Object[] { "help for Ann", new byte[] { 8, 9 }, 42 }, bin.args);
		// strings has no index 5, and names has neither "5" nor "none", so both placeholders stay
		// as written.
		assertEquals("{5} {none} x", GameSession.getInstance().format("{5} {none} x", strings, names));
		// Fields that are absent read as 0, and absent arguments as null. A non-number code reads
		// as 0 while the value is still read. A plain name gives type 1, with that name as its one
		// argument.
		AdSpec bare = new AdSpec("admgr:3"), odd = new AdSpec("admgr:3,x,5"), page = new AdSpec("second.page");
		assertArrayEquals(new int[] { 3, 0, 0 }, new int[] { bare.type, bare.code, bare.value });
		assertNull(bare.args);
		assertArrayEquals(new int[] { 3, 0, 5 }, new int[] { odd.type, odd.code, odd.value });
		assertEquals(1, page.type);
		assertArrayEquals(new Object[] { "second.page" }, page.args);
		assertFalse(page.isBlank());
		assertTrue(new AdSpec("").isBlank());
	}

	@Test
	public void imageItemReadsInlineAndNamedImagesAndSizesWithBorderAndPadding() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		InputStream in = getClass().getResourceAsStream("/blank.png");
		for (int c; (c = in.read()) != -1;)
			png.write(c);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (int named = 0; named < 2; named++) {
			// tag, least height, border, padding (top, left, bottom, right), aligns, 3 colours, layer, no action
			d.write(4); d.writeShort(0);
			// The bytes are border 2, padding 3, 5, 7 and 11, both aligns 1, three palette bytes,
			// layer 0, then two zero bytes for a blank action's length.
			d.write(new byte[] { 2, 3, 5, 7, 11, 1, 1, -1, -37, 73, 0, 0, 0 });
			// The first item carries its PNG inline after this length. The second gives length 0
			// and names the resource instead.
			d.writeInt(named == 0 ? png.size() : 0);
			if (named == 0)
				png.writeTo(d);
			else
				d.writeUTF("blank.png");
		}
		Widget[] list = Phone.get(load(b.toByteArray()), "list");
		assertEquals(2, list.length);
		for (Widget w : list) {
			w.configure(100, 176, 0);
			assertEquals(64, ((Image) Phone.get(w, "img")).getWidth());
			// The width is 4 + 5 + 64 + 11 = 84 and the height is 4 + 3 + 32 + 7 = 46. That is
			// twice the border plus the padding around the image.
			assertEquals(2 * 2 + 5 + 64 + 11, w.getWidth());
			assertEquals(2 * 2 + 3 + 32 + 7, w.getHeight());
		}
	}

	@Test
	public void sizesAndPaletteColours() {
		// -15 is a percentage, so 200 * 15 / 100 = 30, while 21 is kept as pixels.
		assertEquals(30, Widget.resolveSize(-15, 200));
		assertEquals(21, Widget.resolveSize(21, 200));
		// A channel at its top value maps to 255. For example, 0xE0 has red bits 7, and 7 * 255 /
		// 7 = 255, which gives 0xFF0000.
		int[][] colours = { { 0xFF, 0xFFFFFF }, { 0x00, 0 }, { 0xE0, 0xFF0000 }, { 0x1C, 0x00FF00 }, { 0x03, 0x0000FF } };
		for (int[] c : colours)
			assertEquals(c[1], Widget.paletteToRgb((byte) c[0]));
	}

	interface Step {
		boolean done() throws Exception;
	}

	static void await(Step s) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !s.done(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Presses the key as the phone does and waits until the MIDlet's event thread has handled it. */
	static void key(int code) throws Exception {
		// Sends the key through the emulator's display access rather than the canvas, so it
		// arrives as a device press would.
		MIDletBridge.getMIDletAccess(AppHolder.midlet).getDisplayAccess().keyPressed(code);
		sync();
	}

	/** Waits until the event thread has handled what is queued before now (paints too). */
	static void sync() throws Exception {
		CountDownLatch handled = new CountDownLatch(1);
		Display.getDisplay(AppHolder.midlet).callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}

	static PageView current() throws Exception {
		// Reads the private delegate field of the view.
		return Phone.get(view, "delegate");
	}

	/** The page shown now, once it has been painted and has slid in. */
	static PageView opened() throws Exception {
		PageView p = current();
		await(() -> settled(p));
		sync();
		return p;
	}

	static boolean settled(PageView p) throws Exception {
		// A page is settled once its first frame is drawn and both slide offsets are back at 0.
		return !flag(p, "firstFrame") && num(p, "translateX") == 0 && num(p, "translateY") == 0;
	}

	static PageView show(PageView page) throws Exception {
		// setDelegate returns the page, which is then told that it is shown, as
		// Widget.invokeCommand does.
		view.setDelegate(page).showNotify();
		return opened();
	}

	static PageView open(String name) {
		return GameSession.getInstance().openPage(name, STRINGS);
	}

	static PageView load(byte[] page) {
		return PageView.load(new DataInputStream(new ByteArrayInputStream(page)), STRINGS);
	}

	static int num(Object o, String field) throws Exception {
		return Phone.<Integer>get(o, field);
	}

	static boolean flag(Object o, String field) throws Exception {
		return Phone.<Boolean>get(o, field);
	}

	static int pixel(PageView p, int x, int y) throws Exception {
		int[] rgb = new int[1];
		((Image) Phone.get(p, "hbuf")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The text that the items draw, line after line. */
	static String texts(Widget... items) {
		Phone.Screen screen = new Phone.Screen();
		for (Widget w : items)
			w.draw(screen);
		StringBuilder s = new StringBuilder();
		for (Object o : screen.drawn)
			if (o instanceof String)
				s.append(s.length() > 0 ? " " : "").append(o);
		return s.toString();
	}
}
