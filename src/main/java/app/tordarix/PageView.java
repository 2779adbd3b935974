/*
 * Shows a page of widgets stacked in a scrolling content area above a footer bar of height nav.
 * The bar holds a header choice, up/down arrows, an optional progress bar, and a pop-up option
 * menu. The static instance is a proxy canvas that forwards showNotify, paint and keyPressed to
 * the page set by setDelegate. That link runs both ways, so the page's repaint requests go to the
 * proxy. load builds a page from tagged stream records, and layout reruns lazily on the next paint
 * while refresh is set. Content is drawn into an off-screen buffer shifted by contentY, and an
 * optional transition slides that buffer in from one edge over slideDuration ms.
 */
package app.tordarix;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageView extends Canvas implements Runnable {
	/**
	 * The proxy that is actually displayed; pages are attached to it through setDelegate.
	 */
	private static PageView view = new PageView(true);
	
	/**
	 * Static, so these hold the size of whichever page ran layout last, as returned by
	 * getCanvasHeight/getCanvasWidth.
	 */
	private static int clientH, clientW;
	
	private boolean ready;
	
	// pageBottom is the summed height of all items
	private int top, nav, mid_max, contentH, contentY, pageBottom, scrollSpeed;
	
	/**
	 * Each item's top in page coordinates, filled by layout; yp[a] is the summed height of the
	 * items before a.
	 */
	private int[] yp;
	
	private Widget[] list;
	
	/**
	 * sel indexes list and marks the focused item; bg fills the content area and bar fills the
	 * footer.
	 */
	private int sel, bg, bar;
	
	/**
	 * While true, UP/DOWN/FIRE and digit keys act on menuItems and selMenu instead of list.
	 */
	private boolean menu;
	
	/**
	 * sb is the arrow size; sb_up, sb_mid and sb_down are the x coordinates of each arrow
	 * triangle's left corner, apex and right corner.
	 */
	private int sb, sb_up, sb_mid, sb_down, arrow, arrowDim;
	
	private boolean sbUpEnable, sbDownEnable;
	
	private boolean showProgress;
	
	private int pctValue, pctBg, pctFg, pctText;
	
	private String pct;
	
	private int pctUnit, pctBarWidth;
	
	private Choice nav_center;
	
	private Choice[] menuItems;
	
	private int selMenu;
	
	/**
	 * Off-screen frame of clientW x clientH, created on the first painted frame and reused for
	 * every later frame.
	 */
	private Image hbuf;
	
	// layout has to be recomputed before the next paint
	private boolean refresh = true;
	
	// forwards painting and input to the delegate
	private boolean proxy;
	
	/**
	 * Makes the next paint restart timing, allocate the buffer if needed, and (for transition 2)
	 * clear the screen to bg.
	 */
	private boolean firstFrame = true;

	private PageView delegate;
	
	private Display display;
	
	/**
	 * Offset of the sliding buffer. A slide sets only one axis, so translateX == translateY (both
	 * 0) is the test used everywhere for "no slide running".
	 */
	private int translateX;
	
	private int translateY;
	
	/**
	 * Milliseconds for a full slide: each frame moves elapsed*100/slideDuration percent of the
	 * screen.
	 */
	private int slideDuration;
	
	private int transition;
	
	/**
	 * Direction the page enters from: 1 top, 2 bottom, 3 left, 4 right.
	 */
	private int slide;

	private int defaultSlide;

	private long ts;
	
	private PageView(boolean proxy) {
		AppHolder.register(this);
		this.proxy = proxy;
	}
	
	static public PageView getInstance() { return view; } 
	
	/**
	 * Call on the proxy with a loaded page. The back link lets the page's renderAll and
	 * renderStage repaint the proxy canvas, and resetting firstFrame replays the page's
	 * first-frame setup.
	 */
	public PageView setDelegate(PageView delegate) {
		this.delegate = delegate;
		this.delegate.firstFrame = true;
		delegate.delegate = this;
		return this;
	}
	
	/**
	 * Records are read until end of stream or a 0 tag: 1 header values, 2 footer choice, 3 option,
	 * 4 image item, 5 choice item. Other tags read no data. Any exception replaces the content
	 * with an error message page.
	 */
	static public PageView load(DataInputStream data, Object[] page) {
		PageView view = new PageView(false);
		try {
			int b;
			while ((b = data.read()) > 0) {
				switch (b) {
				case 0x01:
					view.readHeader(data);
					break;
				case 0x02:
					Choice header = new Choice(page);
					header.read(data);
					view.setHeader(header);
					break;
				case 0x03:
					Choice menu = new Choice(page);
					menu.read(data);
					view.addOption(menu);
					break;
				case 0x04:
					ImageItem img = new ImageItem(page);
					img.read(data);
					view.addItem(img);
					break;
				case 0x05:
					Choice item = new Choice(page);
					item.read(data);
					view.addItem(item);
					break;
				}
			}
		} catch (Exception e) { view.showMessage("Unable to render page\n" + e.getMessage()); }
		return view;
	}
	
	/**
	 * Field order matters: short nav, seven palette bytes, int slideDuration, byte transition,
	 * then the defaultSlide byte only when transition is nonzero.
	 */
	public void readHeader(DataInputStream data) throws IOException {
		nav = data.readShort();
		bar = Widget.paletteToRgb(data.readByte());
		bg = Widget.paletteToRgb(data.readByte());
		pctBg = Widget.paletteToRgb(data.readByte());
		pctFg = Widget.paletteToRgb(data.readByte());
		pctText = Widget.paletteToRgb(data.readByte());
		arrow = Widget.paletteToRgb(data.readByte());
		arrowDim = Widget.paletteToRgb(data.readByte());
		slideDuration = data.readInt();
		transition = data.readByte();
		if (transition != 0)
			defaultSlide = data.readByte();
	}
	
	public void setHeader(Choice header) {
		nav_center = header;
		refresh = true;
	}
	
	public void addOption(Choice option) {
		if (menuItems == null)
			menuItems = new Choice[] { option };
		else {
			Choice[] l = new Choice[menuItems.length + 1];
			System.arraycopy(menuItems, 0, l, 0, menuItems.length);
			l[menuItems.length] = option;
			menuItems = l;
		}
		refresh = true;
	}
	
	public void addItem(Widget item) {
		if (list == null)
			list = new Widget[] { item };
		else {
			Widget[] l = new Widget[list.length + 1];
			System.arraycopy(list, 0, l, 0, list.length);
			l[list.length] = item;
			list = l;
		}
		refresh = true;
	}
	
	/**
	 * Example: clientH 320 and nav 40 give contentH 280, mid_max 140, sb (40-6)/2 = 17 and
	 * scrollSpeed min(280/5, 140) = 56. Items are stacked from y 0. While top is still 0 or
	 * mid_max, each item starting above mid_max becomes sel, and a layer-1 item sets top just
	 * below its start, which normally freezes that choice. list must be non-empty here, since
	 * list[sel] is focused.
	 */
	private void layout() {
		clientW = getWidth();
		clientH = getHeight();
		nav = Widget.resolveSize(nav, clientH);
		if (nav_center != null) {
			nav_center.configure(clientH, clientW, 0);
			nav = Math.max(nav, nav_center.getHeight());
		}
		contentH = clientH - nav;
		mid_max = contentH / 2;
		sb = (nav - 6) / 2;
		sb_down = clientW - 2;
		sb_mid = sb_down - sb / 2;
		sb_up = sb_down - sb;
		scrollSpeed = contentH / 5;
		if (scrollSpeed > mid_max)
			scrollSpeed = mid_max;
		pageBottom = 0;
		if (null != list) {
			yp = new int[list.length];
			for (int a = 0; a < list.length; a++) {
				yp[a] = pageBottom;
				list[a].configure(contentH, clientW, clientW);
				list[a].setPosition(0, yp[a]); list[a].update();
				pageBottom += list[a].getHeight();
				if ((top == 0 || top == mid_max) && yp[a] < mid_max) {
					sel = a;
					if (list[a].getLayer() == 1)
						top = yp[a] + 1;
				}
			}
			list[sel].setFocused(true);
			if (top == 0)
				top = mid_max;
		}
		sbUpEnable = contentY < 0;
		sbDownEnable = contentH - contentY < pageBottom;
		// Progress Bar
		pctUnit = (clientW - (nav_center == null ? 0 : nav_center.getWidth()) - sb - 6) / 10; // 10 block size
		pctBarWidth = 10 * pctUnit;
		if (menuItems != null) {
			for (int a = 0; a < menuItems.length; a++)
				menuItems[a].configure(contentH, clientW, clientW / 2);
		}
		refresh = false;
	}
	
	// add progress bar
	public void setShowProgress(boolean show) {
		showProgress = show;
		setProgress(0);
	}
	
	/**
	 * Repaints only the footer strip, which starts at y contentH and is nav high. The fill uses
	 * whole blocks, so 47 shows 4 of the 10.
	 */
	public void setProgress(int p) {
		pctValue = p;
		pct = String.valueOf(pctValue) + "%";
		renderStage(0, contentH, clientW, nav);
	}
	
	/**
	 * nav 0 makes drawFooter return at once, so the message fills the whole canvas with no bar or
	 * menu.
	 */
	public void showMessage(String content) {
		nav_center = null;
		menuItems = null;
		sel = 0;
		nav = 0;
		contentY = 0;
		list = new Widget[] { new Choice(content) };
		refresh = true;
	}
	
	/**
	 * On a first frame with a transition, defaultSlide 0 picks a direction from the clock modulo
	 * 4. The buffer then starts one full screen off that edge, and run is scheduled to animate it
	 * in. A later notify only resets ts, so the hidden time is not counted as slide progress.
	 */
	public void showNotify() {
		if (proxy) {
			delegate.showNotify();
		} else if (firstFrame) {
			if (this.transition == 0) {
				renderAll();
			} else {
				this.slide = this.defaultSlide;
				if (this.slide == 0) {
					switch ((int) (System.currentTimeMillis() % 4)) {
					case 0: this.slide = 0x04; break;
					case 1: this.slide = 0x03; break;
					case 2: this.slide = 0x01; break;
					case 3: this.slide = 0x02; break;
					}
				}
				this.display = Display.getDisplay(AppHolder.midlet);
				switch (this.slide) {
				case 0x01: this.translateY = 0 - this.getHeight(); break;
				case 0x02: this.translateY = this.getHeight(); break;
				case 0x03: this.translateX = 0 - this.getWidth(); break;
				case 0x04: this.translateX = this.getWidth(); break;
				}
				this.display.callSerially(this);
			}
		} else {
			this.ts = System.currentTimeMillis();
		}
	}
	
	/**
	 * Repaints and reschedules itself through callSerially, one frame per call, until paint has
	 * brought the offset to 0.
	 */
	public void run() {
		if (this.translateX == this.translateY) {
			this.display = null;
		} else {
			this.renderAll();
			this.display.callSerially(this);
		}
	}

	private void renderAll() { delegate.repaint(); }
	
	private void renderStage(int x, int y, int width, int height) { delegate.repaint(x, y, width, height); }
	
	/**
	 * During a slide the existing buffer is only moved and redrawn, not re-rendered. Example:
	 * slideDuration 500 and 25 ms since the last frame give x = 5, so a 320-high screen moves 16
	 * px. Under 1 percent elapsed, it sleeps slideDuration/100 ms and counts 1 percent. Offsets
	 * are clamped at 0, which ends the slide.
	 */
	public void paint(Graphics g) {
		if (this.proxy) {
			this.delegate.paint(g);
		} else {
			if (refresh)
				this.layout();
			g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
			if (this.firstFrame) {
				this.firstFrame = false;
				this.ts = System.currentTimeMillis();
				if (this.transition == 0x02) {
					g.setColor(bg);
					g.fillRect(0, 0, this.clientW, this.clientH);
				}
				if (null == this.hbuf)
					this.hbuf = Image.createImage(this.clientW, this.clientH);
			} else if (translateX != translateY) {
				long t = System.currentTimeMillis();
				long x = (t - this.ts) * 100 / this.slideDuration;
				if (x < 1) {
					try {
						Thread.sleep(this.slideDuration / 100);
					} catch (Exception e) {
						// ignore
					}
					x = 1;
				}
				this.ts = t;
				switch (this.slide) {
				case 0x01:
					translateY += Math.max(1, this.clientH * x / 100);
					if (translateY > 0)
						translateY = 0;
					break;
				case 0x02:
					translateY -= Math.max(1, this.clientH * x / 100);
					if (translateY < 0)
						translateY = 0;
					break;
				case 0x03:
					translateX += Math.max(1, this.clientW * x / 100);
					if (translateX > 0)
						translateX = 0;
					break;
				case 0x04:
					translateX -= Math.max(1, this.clientW * x / 100);
					if (translateX < 0)
						translateX = 0;
					break;						
				}
				g.drawImage(this.hbuf, translateX, translateY, Graphics.TOP  | Graphics.LEFT);
				return;
			}
			Graphics buf = this.hbuf.getGraphics();
			// Sets the translation to exactly contentY, so page y maps to screen y+contentY, and
			// the fill at -contentY covers just the visible content rows.
			buf.translate(0, contentY - buf.getTranslateY());
			buf.setColor(bg);
			buf.fillRect(0, 0 - contentY, clientW, contentH);
			for (int x = 0; x < list.length; x++)
				list[x].draw(buf);
			drawFooter(buf);
			if (translateX == translateY)
				g.drawImage(this.hbuf, 0, 0, Graphics.TOP  | Graphics.LEFT);
		}
	}
	
	/**
	 * Keys are ignored while a slide runs. Digits 1-9 are shortcuts: in the menu, option n-1 fires
	 * only if its layer equals n; otherwise each item with layer n is tried until one handles it.
	 * Any key left unhandled toggles the option menu.
	 */
	public void keyPressed(int key) {
		if (this.proxy) {
			this.delegate.keyPressed(key);
		} else if (this.translateX == this.translateY) {
			switch (key) {
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				int shortcut = key - Canvas.KEY_NUM0, s = shortcut - 1;
				if (menu) {
					if (shortcut <= menuItems.length && menuItems[s].getLayer() == shortcut) {
						if (menuItems[s].invokeCommand(this))
							return;
					}
				} else {
					int a = 0;
					for (; a < list.length; a++) {
						if (list[a].getLayer() == shortcut) {
							if (list[a].invokeCommand(this))
								return;
						}
					}
				}
				toggleOptionMode();
				return;
			}
			switch (this.getGameAction(key)) {
			case Canvas.UP:
				if (scrollUp())
					return;
				break;
			case Canvas.DOWN:
				if (scrollDown())
					return;
				break;
			case Canvas.FIRE:
				if (menu) {
					if (selMenu < menuItems.length) {
						if (menuItems[selMenu].invokeCommand(this))
							return;
					}
				} else {
					if (sel < list.length) {
						if (list[sel].invokeCommand(this))
							return;
					}
				}
				break;
			}
			toggleOptionMode();
		}
	}
	
	/**
	 * In the menu, selection wraps from last to first. Otherwise remaining is how far the page can
	 * still scroll; at 0, focus jumps to the next item with layer > 0. Example: remaining 100,
	 * scrollSpeed 56 and 30 px to the next item give a step of 30. Crossing onto a focusable item
	 * while top is above mid-screen undoes the scroll, so only focus moves.
	 */
	private boolean scrollDown() {
		boolean ret = false;
		if (menu) {
			if (menuItems.length == 1)
				return ret;
			menuItems[selMenu].setFocused(false);
			if (++selMenu == menuItems.length)
				selMenu = 0;
			menuItems[selMenu].setFocused(true);
			ret = true;
			renderAll();
			return ret;
		}
		int remaining = pageBottom - contentH + contentY;
		if (remaining < 1) {
			int x = sel;
			while (++x < list.length) {
				if (list[x].getLayer() > 0) {
					list[sel].setFocused(false);
					sel = x;
					list[sel].setFocused(true);
					top = list[x].posY;
					ret = true;
					break;
				}
			}
		} else {
			ret = true;
			int step = Math.min(remaining, scrollSpeed);
			int toNext = sel + 1 == list.length ? Integer.MAX_VALUE : (yp[sel + 1] - top);
			step = Math.min(step, toNext);
			contentY -= step;
			top += step;
			if (toNext != Integer.MAX_VALUE && top >= yp[sel + 1]) {
				list[sel].setFocused(false);
				list[++sel].setFocused(true);
				if (list[sel].getLayer() > 0 && top < mid_max - contentY)
					contentY += step;
			}
		}
		if (contentY < 0)
			sbUpEnable = true;
		if (pageBottom - contentH + contentY < 1)
			sbDownEnable = false;
		else
			sbDownEnable = true;
		renderAll();
		return ret;
	}
	
	/**
	 * Mirrors scrollDown: remaining is how far the page is scrolled up, and the step is capped by
	 * the distance back to the previous item's start.
	 */
	private boolean scrollUp() {
		boolean ret = false;
		if (menu) {
			if (menuItems.length == 1)
				return ret;
			menuItems[selMenu].setFocused(false);
			if (--selMenu < 0)
				selMenu = menuItems.length - 1;
			menuItems[selMenu].setFocused(true);
			ret = true;
			renderAll();
			return ret;
		}
		int remaining = 0 - contentY;
		if (remaining < 1) {
			int x = sel;
			while (--x >= 0) {
				if (list[x].getLayer() > 0) {
					list[sel].setFocused(false);
					sel = x;
					list[sel].setFocused(true);
					top = list[x].posY;
					ret = true;
					break;
				}
			}
		} else {
			ret = true;
			int step = Math.min(Math.min(remaining, scrollSpeed), sel == 0 ? Integer.MAX_VALUE : (top - yp[sel - 1]));
			contentY += step;
			top -= step;
			if (top < yp[sel]) {
				list[sel].setFocused(false);
				list[--sel].setFocused(true);
				if (list[sel].getLayer() > 0 && top > mid_max - contentY)
					contentY -= step;
			}
		}
		if (contentH - contentY < pageBottom) {
			sbDownEnable = true;
		}
		if (contentY < 0)
			sbUpEnable = true;
		else 
			sbUpEnable = false;
		renderAll();
		return ret;
	}
	
	/**
	 * Does nothing unless both a header and at least one option exist.
	 */
	private void toggleOptionMode() {
		if (nav_center == null || menuItems == null)
			return;  // no menu options & choice center
		menu = !menu;
		if (menu)
			menuItems[selMenu].setFocused(true); // focus the selected option
		renderAll();
	}
	
	/**
	 * Coordinates are in the shifted buffer, so eol is screen row contentH and btm is the screen
	 * bottom. The down arrow sits at the bottom of the bar and the up arrow at its top, each
	 * dimmed when it cannot scroll. Options are stacked upward from the bar's top edge, with the
	 * last option lowest.
	 */
	private void drawFooter(Graphics g) {
		if (nav < 1)
			return;
		int eol = contentH - contentY, btm = clientH - contentY;
		g.setColor(bar);
		g.fillRect(0, eol, clientW, clientH);
		g.setColor(sbDownEnable ? arrow : arrowDim);
		int h1 = btm - 2;
		int h2 = h1 - sb;
		g.drawLine(sb_up, h2, sb_mid, h1);
		g.drawLine(sb_mid, h1, sb_down, h2);
		g.drawLine(sb_down, h2, sb_up, h2);
		g.setColor(sbUpEnable ? arrow : arrowDim);
		h1 = eol + 2;
		h2 = h1 + sb;
		g.drawLine(sb_mid, h1, sb_up, h2);
		g.drawLine(sb_up, h2, sb_down, h2);
		g.drawLine(sb_down, h2, sb_mid, h1);
		if (showProgress) {
			int x = (nav_center == null ? 0 : nav_center.getWidth()) + 2;
			int h = nav - 4;
			g.setColor(pctBg);
			g.fillRect(x, h1, pctBarWidth, h);
			g.setColor(pctFg);
			g.fillRect(x, h1, pctValue / 10 * pctUnit, h);
			g.setColor(pctText);
			g.drawString(pct, x + pctBarWidth / 2, h1, Graphics.TOP | Graphics.HCENTER);
		}
		if (nav_center != null) {
			nav_center.setPosition(0, eol);
			nav_center.update();
			nav_center.draw(g);
			if (menu) {
				for (int x = menuItems.length - 1; x >= 0; x--) {
					eol -= menuItems[x].getHeight();
					menuItems[x].setPosition(0, eol);
					menuItems[x].update();
					menuItems[x].draw(g);
				}
			}
		}
	}
	
	static public int getCanvasHeight() { return clientH; }
	static public int getCanvasWidth() { return clientW; }
	
	/**
	 * Blocks the caller until signalReady runs on this instance; an interrupt ends the wait
	 * silently.
	 */
	public synchronized void awaitReady(){
		try {
			while (!ready){
				wait();
			}
		}catch (InterruptedException ex){
			// ignore
		}
	}
	
	public synchronized void signalReady(){
		ready = true;
		notifyAll();
	}
	
}
