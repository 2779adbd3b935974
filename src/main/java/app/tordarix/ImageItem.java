package app.tordarix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends Widget {
	private Image img;
	
	public ImageItem(Object[] resStrings) { super(resStrings); }
	
	public int getHeight() { return spare4; }
	
	public void draw(Graphics g) {
		drawBackground(g);
		drawBorder(g);
		g.drawImage(img, spare1, spare2, spare3);
	}
	
	public void configure(int contentH, int clientW, int contentW) {
		typeCode = Widget.resolveSize(typeCode, contentH);
		width = borderWidth * 2 + padding[1] + img.getWidth() + padding[3];
		width = Math.max(contentW, width);
		spare4 = borderWidth * 2 + padding[0] + img.getHeight() + padding[2];
		spare4 = Math.max(typeCode, spare4);
	}
	
	public void update() {
		switch (verticalAlign) {
		case 0: spare3 = Graphics.LEFT; spare1 = posX + borderWidth + padding[1]; break;
		case 1: spare3 = Graphics.HCENTER; spare1 = posX + borderWidth + padding[1] + (width - borderWidth * 2 - padding[1] - padding[3]) / 2; break; 
		case 2: spare3 = Graphics.RIGHT; spare1 = posX + width - borderWidth - padding[3]; break;
		}
		switch (horizontalAlign) {
		case 0: spare3 |= Graphics.TOP; spare2 = posY + borderWidth + padding[0]; break;
		case 1: spare3 |= Graphics.VCENTER; spare2 = posY + borderWidth + padding[0] + (spare4 - borderWidth * 2 - padding[0] - padding[2]) / 2; break;
		case 2: spare3 |= Graphics.BOTTOM; spare2 = posY + spare4 - borderWidth - padding[2]; break;
		}
	}
	
	public ImageItem setImage(Image img) {
		this.img = img;
		return this;
	}

	public void read(DataInputStream data) throws IOException {
		super.read(data);
		int l = data.readInt();
		byte[] a;
		if (l > 0) {
			a = new byte[l];
			data.readFully(a);
		} else {
			String n = data.readUTF();
			data = ((GameSession) AppHolder.session).openInput(n);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			int t;
			while ((t = data.read()) != -1)
				o.write(t);
			a = o.toByteArray();
		}
		setImage(Image.createImage(a, 0, a.length));
	}
	
}
