/*
 * A text item that reads a palette colour and a text after the common Widget fields, wraps the
 * text to the client width, and draws the lines aligned inside its border and padding. configure
 * must run before update, because update places the text from the width, height and lines that
 * configure sets. update must run after setPosition and before draw, which reads drawX, drawY and
 * anchor.
 */
package app.tordarix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Choice extends Widget {
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private String text;

	private int color;

	private Vector lines = new Vector();

	public Choice(Object[] page) { super(page); }

	// a message: black on white, with "\n" line breaks
	public Choice(String message) {
		// There are no page strings, so resStrings stays null, and color keeps its default of 0.
		super(null);
		text = message;
		background = focusBackground = 0xffffff;
		padding = new int[] { 2, 2, 2, 2 };
	}

	/*
	 * A text item (the header item, a menu option or a text item) is what Widget reads,
	 * then a palette byte, the text colour, and the text (UTF), whose {0}, {1}... stand
	 * for the page's strings.
	 */
	public void read(DataInputStream data) throws IOException {
		super.read(data);
		color = Widget.paletteToRgb(data.readByte());
		// Named values are null, so only {N} placeholders are filled and any other braces stay as
		// written.
		text = GameSession.getInstance().format(data.readUTF(), resStrings, null);
	}

	public int getHeight() { return height; }

	public void configure(int contentH, int clientW, int contentW) {
		// After this step minHeight is in pixels, so a second configure keeps it: -15 with
		// contentH 200 gives 30, and 30 then stays 30.
		minHeight = Widget.resolveSize(minHeight, contentH);
		int room = clientW - borderWidth * 2 - padding[1] - padding[3], w = 0;
		lines.removeAllElements();
		int start = 0;
		// Each "\n" closes a paragraph, so "a\nb" wraps "a" and then "b". A trailing "\n", or an
		// empty text, adds one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			wrap(text.substring(start, end), room);
			start = end + 1;
		}
		for (int i = 0; i < lines.size(); i++)
			w = Math.max(w, font.stringWidth((String) lines.elementAt(i)));
		width = Math.max(contentW, borderWidth * 2 + padding[1] + w + padding[3]);
		height = borderWidth * 2 + padding[0] + lines.size() * font.getHeight() + padding[2];
		height = Math.max(minHeight, height);
	}

	// breaks a paragraph into lines no wider than room, at spaces where it can
	private void wrap(String s, int room) {
		while (font.stringWidth(s) > room && s.length() > 1) {
			int end = s.length() - 1;
			// end never drops below 1, so each pass takes at least one character, even when a
			// single glyph is wider than room.
			while (end > 1 && font.substringWidth(s, 0, end) > room)
				end--;
			int space = s.lastIndexOf(' ', end);
			// Breaks at the last space that fits. For "ab cd", where only "ab c" fits, end 4 finds
			// the space at 2, so "ab" is kept and "cd" goes on without the space.
			if (space > 0)
				end = space;
			lines.addElement(s.substring(0, end));
			s = s.substring(space > 0 ? end + 1 : end);
		}
		lines.addElement(s);
	}

	public void update() {
		int textH = lines.size() * font.getHeight();
		switch (horizontalAlign) {
		case 0: anchor = Graphics.LEFT; drawX = posX + borderWidth + padding[1]; break;
		case 1: anchor = Graphics.HCENTER; drawX = posX + borderWidth + padding[1] + (width - borderWidth * 2 - padding[1] - padding[3]) / 2; break;
		case 2: anchor = Graphics.RIGHT; drawX = posX + width - borderWidth - padding[3]; break;
		}
		switch (verticalAlign) {
		case 0: drawY = posY + borderWidth + padding[0]; break;
		case 1: drawY = posY + borderWidth + padding[0] + (height - borderWidth * 2 - padding[0] - padding[2] - textH) / 2; break;
		case 2: drawY = posY + height - borderWidth - padding[2] - textH; break;
		}
	}

	public void draw(Graphics g) {
		drawBackground(g);
		drawBorder(g);
		g.setFont(font);
		g.setColor(color);
		for (int i = 0; i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), drawX, drawY + i * font.getHeight(), anchor | Graphics.TOP);
	}
}
