/*
 * Draws single strings and word-wrapped paragraphs in a small system font, in one of two colours
 * picked by index.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextDrawer {
	// colour 0 is the highlight, 1 the normal text
	private static final int[] colours = { 0xffd200, 0xffffff };

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int fontHeight() {
		return font.getHeight();
	}

	public static int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public static void drawString(String text, int x, int y, Graphics g, int colour, int anchor) {
		g.setFont(font);
		g.setColor(colours[colour]);
		g.drawString(text, x, y, anchor | Graphics.TOP);
	}

	// lays the words out in lines no wider than maxW, a new line at each "\n", up to maxY
	public static void drawParagraph(String[] words, int x, int y, Graphics g, int colour, int style, int spacing,
			int maxY, int maxW) {
		Font f = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
		g.setFont(f);
		g.setColor(colours[colour]);
		int lineX = x;
		for (int i = 0; i < words.length; i++) {
			boolean newLine = "\n".equals(words[i]);
			int w = newLine ? 0 : f.stringWidth(words[i]);
			// The lineX > x test keeps a word on a line that is still empty, so a word wider than
			// maxW is drawn alone rather than after a blank line.
			if (newLine || lineX > x && lineX + w > x + maxW) {
				lineX = x;
				y += f.getHeight() + spacing;
			}
			// Checked after any line break, so the first line that would end below maxY stops the
			// whole paragraph.
			if (y + f.getHeight() > maxY)
				return;
			if (!newLine) {
				g.drawString(words[i], lineX, y, Graphics.TOP | Graphics.LEFT);
				lineX += w;
			}
		}
	}
}
