package daltadex.android.heatvision;

/** The heat effect, in plain Java so that it runs wherever the app does. */
class Native {
	/** Cold to hot: black, blue, purple, red, orange, yellow, white. */
	static final int[] PALETTE = { 0x000000, 0x0000FF, 0x8000FF, 0xFF0000,
			0xFF8000, 0xFFFF00, 0xFFFFFF };

	/**
	 * Decodes the NV21 frame into rgb, gives each pixel the heat colour of its brightness, mixed
	 * with the camera colour by weight (0..1), and writes it into rgbFinal turned a quarter
	 * clockwise: width rows of height pixels.
	 */
	static void thermalVision(byte[] yuv, int width, int height, int[] rgb,
			int[] rgbFinal, float weight) {
		DrawOnTop.decodeYUV420SP(rgb, yuv, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int color = rgb[y * width + x];
				int r = (color >> 16) & 0xff;
				int g = (color >> 8) & 0xff;
				int b = color & 0xff;
				int heat = heatColor((77 * r + 151 * g + 28 * b) >> 8);
				r = (int) (weight * ((heat >> 16) & 0xff) + (1 - weight) * r);
				g = (int) (weight * ((heat >> 8) & 0xff) + (1 - weight) * g);
				b = (int) (weight * (heat & 0xff) + (1 - weight) * b);
				rgbFinal[x * height + (height - 1 - y)] = 0xff000000 | (r << 16)
						| (g << 8) | b;
			}
		}
	}

	/** The palette colour of a brightness of 0..255, blended between its two nearest stops. */
	static int heatColor(int brightness) {
		int steps = PALETTE.length - 1;
		int position = brightness * steps;
		int stop = Math.min(position / 255, steps - 1);
		int fraction = position - stop * 255;
		int from = PALETTE[stop];
		int to = PALETTE[stop + 1];
		int color = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = (from >> shift) & 0xff;
			int c = (to >> shift) & 0xff;
			color |= (a + (c - a) * fraction / 255) << shift;
		}
		return color;
	}
}
