/*
 * Shows one image inside the widget's border and padding. read first loads the base widget fields,
 * then the image bytes, which are either inline or read from a named resource through GameSession.
 * configure must run before update, and update before draw. configure sizes the box from the
 * image. update turns posX/posY and the alignment into an anchor and a drawing point. draw paints
 * the background and border, then the image at that point.
 */
package app.tordarix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends Widget {
	private Image img;
	
	public ImageItem(Object[] resStrings) { super(resStrings); }
	
	public int getHeight() { return height; }
	
	public void draw(Graphics g) {
		drawBackground(g);
		drawBorder(g);
		g.drawImage(img, drawX, drawY, anchor);
	}
	
	/**
	 * Example: border 1, padding top/left/bottom/right 2/3/2/3 and a 40x20 image give width
	 * 2+3+40+3 = 48 and height 2+2+20+2 = 26. Width is then raised to contentW, and height to
	 * minHeight.
	 */
	public void configure(int contentH, int clientW, int contentW) {
		minHeight = Widget.resolveSize(minHeight, contentH);
		width = borderWidth * 2 + padding[1] + img.getWidth() + padding[3];
		width = Math.max(contentW, width);
		height = borderWidth * 2 + padding[0] + img.getHeight() + padding[2];
		height = Math.max(minHeight, height);
	}
	
	/**
	 * Padding indices are 0 top, 1 left, 2 bottom, 3 right. Alignment 0/1/2 means
	 * left/centre/right and top/middle/bottom. Example for centre: posX 10, width 48, border 1,
	 * side padding 3 gives drawX = 10+1+3+(48-2-3-3)/2 = 34, with an HCENTER anchor.
	 */
	public void update() {
		switch (horizontalAlign) {
		case 0: anchor = Graphics.LEFT; drawX = posX + borderWidth + padding[1]; break;
		case 1: anchor = Graphics.HCENTER; drawX = posX + borderWidth + padding[1] + (width - borderWidth * 2 - padding[1] - padding[3]) / 2; break; 
		case 2: anchor = Graphics.RIGHT; drawX = posX + width - borderWidth - padding[3]; break;
		}
		switch (verticalAlign) {
		case 0: anchor |= Graphics.TOP; drawY = posY + borderWidth + padding[0]; break;
		case 1: anchor |= Graphics.VCENTER; drawY = posY + borderWidth + padding[0] + (height - borderWidth * 2 - padding[0] - padding[2]) / 2; break;
		case 2: anchor |= Graphics.BOTTOM; drawY = posY + height - borderWidth - padding[2]; break;
		}
	}
	
	public ImageItem setImage(Image img) {
		this.img = img;
		return this;
	}

	public void read(DataInputStream data) throws IOException {
		super.read(data);
		// A positive length means the image bytes follow inline. Otherwise a UTF resource name
		// follows, and that resource is copied byte by byte until end of stream.
		int length = data.readInt();
		byte[] bytes;
		if (length > 0) {
			bytes = new byte[length];
			data.readFully(bytes);
		} else {
			String name = data.readUTF();
			data = ((GameSession) AppHolder.session).openInput(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = data.read()) != -1)
				out.write(b);
			bytes = out.toByteArray();
		}
		setImage(Image.createImage(bytes, 0, bytes.length));
	}
	
}
