/*
 * Holds an image's ARGB pixels and draws regions of them through an Image that is rebuilt only
 * when the pixel array to draw changes. load decodes a resource image, and create wraps a caller's
 * array by reference. drawRegion may swap in a horizontally mirrored copy, applies the anchor
 * offsets itself, and then always draws with a top-left anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	private int width;
	private int height;
	private int[] pixels = null;
	private int[] mirroredPixels = null;
	/**
	 * Records which mirror mode mirroredPixels already holds; 0 means not built, so the flip is
	 * done once and then reused.
	 */
	private int mirrorState = 0;
	// the pixels drawn last, as an image (MicroEmulator's drawRGB neither blends nor clips)
	private int[] imagePixels = null;
	private Image image = null;
	boolean hasAlpha;

	/**
	 * Returns null on any failure, such as a missing resource.
	 */
	public static final Sprite load(String path) {
		Image srcImage = null;

		try {
			srcImage = Image.createImage(path);
			Sprite sprite = new Sprite(srcImage);
			System.gc();
			return sprite;
		} catch (Exception e) {
			return null;
		}
	}

	public static final Sprite create(int[] srcPixels, int width, int height, boolean hasAlpha) {
		return new Sprite(srcPixels, width, height, hasAlpha);
	}

	Sprite(Image src) {
		width = src.getWidth();
		height = src.getHeight();
		pixels = new int[width * height];
		src.getRGB(pixels, 0, width, 0, 0, width, height);
		hasAlpha = false;
		int pixelCount = width * height;

		// Stops at the first pixel whose alpha byte is not 0xFF; only fully opaque images keep
		// hasAlpha false.
		for (int i = 0; i < pixelCount; i++)
			if ((pixels[i] & 0xff000000) != 0xff000000) {
				hasAlpha = true;
				return;
			}
	}

	Sprite(int[] srcPixels, int width, int height, boolean hasAlpha) {
		this.width = width;
		this.height = height;
		this.pixels = srcPixels;
		this.hasAlpha = hasAlpha;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void drawRegion(Graphics g, int xSrc, int ySrc, int width, int height, int mirror, int xDest, int yDest, int anchor) {
		int[] currentPixels = pixels;
		// Only mirror 2 flips the pixels; any other value draws them unflipped.
		if (mirror != 0)
			if (mirror == 2) {
				int pixelCount = this.width * this.height;
				if (mirroredPixels == null)
					mirroredPixels = new int[pixelCount];
				if (mirrorState != mirror) {
					for (int row = 0; row < pixelCount; row += this.width) {
						for (int col = 0; col < this.width; col++) {
							// row is the index where a row starts; with width 4, column 0 lands in
							// column 3.
							mirroredPixels[row + this.width - 1 - col] = pixels[row + col];
						}
					}
					mirrorState = mirror;
				}
				currentPixels = mirroredPixels;
			}
		int drawX = xDest;
		int drawY = yDest;
		// These bits match MIDP's BOTTOM, RIGHT, HCENTER and VCENTER, measured against the region
		// size. HCENTER with width 40 at x 100 draws from x 80.
		if ((anchor & 0x20) != 0)
			drawY -= height;
		if ((anchor & 8) != 0)
			drawX -= width;
		if ((anchor & 1) != 0)
			drawX -= width >> 1;
		if ((anchor & 2) != 0)
			drawY -= height >> 1;
		// Compares references, so switching between normal and mirrored pixels rebuilds the Image.
		if (imagePixels != currentPixels) {
			image = Image.createRGBImage(currentPixels, this.width, this.height, hasAlpha);
			imagePixels = currentPixels;
		}
		g.drawRegion(image, xSrc, ySrc, width, height, 0, drawX, drawY, 20);
	}

	public static final void draw(Graphics g, Sprite sprite, int x, int y, int anchor) {
		sprite.drawRegion(g, 0, 0, sprite.getWidth(), sprite.getHeight(), 0, x, y, anchor);
	}
	
}
