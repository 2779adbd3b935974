package app.tordarix;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the page items. It reads the fields every item shares and draws background and border;
 * subclasses lay out and draw their own content.
 */
public abstract class Widget {
	protected Object[] resStrings;

	public int posX, posY, width;

	// the item's least height: pixels, or a negative percentage of the content height
	public int minHeight;

	public int borderWidth;

	// top, left, bottom, right
	public int[] padding = new int[4];

	// horizontalAlign places the content across (0 left, 1 centre, 2 right), verticalAlign down (0 top, 1 middle, 2 bottom)
	public int horizontalAlign, verticalAlign;

	public int drawX, drawY, anchor, height;

	protected int background, focusBackground, borderColor;

	private int layer;

	private boolean focused;

	private AdSpec action;

	public Widget(Object[] resStrings) {
		this.resStrings = resStrings;
	}

	/*
	 * What every item has, before its own part:
	 * short minHeight (least height: pixels, or -N for N% of the content height),
	 * byte borderWidth, 4 bytes padding (top, left, bottom, right),
	 * byte horizontalAlign, byte verticalAlign (see above),
	 * 3 palette bytes: background, focused background, border colour,
	 * byte layer (the shortcut key 1-9; 0 takes no focus),
	 * then the action as AdSpec reads it: short n, and n bytes of UTF-8 text
	 * (a page name, "admgr:type,code,value,args..." or "" for none), or n < 0 and its binary form.
	 */
	public void read(DataInputStream data) throws IOException {
		minHeight = data.readShort();
		borderWidth = data.readUnsignedByte();
		for (int i = 0; i < 4; i++)
			padding[i] = data.readUnsignedByte();
		// Signed bytes, unlike the border and padding.
		horizontalAlign = data.readByte();
		verticalAlign = data.readByte();
		background = paletteToRgb(data.readByte());
		focusBackground = paletteToRgb(data.readByte());
		borderColor = paletteToRgb(data.readByte());
		layer = data.readByte();
		// Read last because its length varies.
		action = new AdSpec(data, resStrings, null);
	}

	public void drawBackground(Graphics g) {
		g.setColor(focused ? focusBackground : background);
		// Uses getHeight(), so the height the subclass reports is filled.
		g.fillRect(posX, posY, width, getHeight());
	}

	public void drawBorder(Graphics g) {
		g.setColor(borderColor);
		for (int i = 0; i < borderWidth; i++)
			g.drawRect(posX + i, posY + i, width - 1 - 2 * i, getHeight() - 1 - 2 * i);
	}

	public int getWidth() {
		return width;
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public int getLayer() {
		return layer;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	// runs the item's action: a plain one names the page to open
	public boolean invokeCommand(PageView view) {
		// Returns false when there is nothing to run, and true for any other action, even one
		// whose type is not 1.
		if (action == null || action.isBlank())
			return false;
		if (action.type == 1)
			PageView.getInstance().setDelegate(((GameSession) AppHolder.session).openPage((String) action.args[0], resStrings)).showNotify();
		return true;
	}

	public abstract void configure(int contentH, int clientW, int contentW);

	public abstract int getHeight();

	public abstract void update();

	public abstract void draw(Graphics g);

	static public int resolveSize(int size, int total) {
		// Multiplies before dividing: -15 of 200 gives 200 * 15 / 100 = 30.
		return size < 0 ? total * -size / 100 : size;
	}

	// a colour byte is RRRGGGBB
	static public int paletteToRgb(byte c) {
		// The masks undo the sign of bytes at 0x80 and above: 0xFF gives 0xFFFFFF, 0xE0 gives
		// 0xFF0000, 0x1C gives 0x00FF00 and 0x03 gives 0x0000FF.
		return ((c >> 5) & 7) * 255 / 7 << 16 | ((c >> 2) & 7) * 255 / 7 << 8 | (c & 3) * 255 / 3;
	}
}
