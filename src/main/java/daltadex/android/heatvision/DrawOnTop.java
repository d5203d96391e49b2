/*
 * Draws camera frames as an effect image on an overlay view. The code that owns it fills mYUVData,
 * the image sizes and the int buffers, then sets mBitmap; from then on onDraw calls drawEffect,
 * which hands the YUV frame and weight/100 to Native.thermalVision and draws the mRGBDataFinal
 * result. The convert methods rewrite mRGBData in place, pixel by pixel. Several of them scale
 * each channel by 1024 and pack it back the same way decodeYUV420SP packs its 18-bit values.
 * Static helpers convert between packed ARGB and YUV420SP (a full Y plane, then interleaved V/U
 * bytes) and count per-channel histograms.
 */
package daltadex.android.heatvision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.text.TextPaint;
import android.view.View;

class DrawOnTop extends View {
	Bitmap mBitmap;
	int[] mRGBData;
	byte[] mYUVData;
	int[] mFrameSobel;
	int mImageWidth, mImageHeight;
	Paint mPaintRed;
	int[] mRGBDataFinal;
	Bitmap bmp;
	Canvas canvas;
	Paint paint;
	Camera.Size mFrameSize;
	/**
	 * Effect strength in percent; drawEffect divides it by 100, and the seek bar keeps it in
	 * 1..100, so 51 gives 0.51.
	 */
	public int weight = 51;
	Paint mPaintBlue;
	Paint mPaintYellow;
	Paint mPaintGreen;
	Paint paintBlack;
	TextPaint textPaint;
	int[] mRedHistogram;
	int[] mGreenHistogram;
	int[] mBlueHistogram;
	Bitmap sobelBmp;
	LinearGradient gradient;
	int ratio = 4;
	Sobel sobel = new Sobel();
	Object[] params = new Object[6];
	int threadCount;
	float fps;
	int counter, p;
	double[] mBinSquared;
	long oldTime;

	/**
	 * Each channel is set to its difference from the next pixel, which has not been rewritten yet.
	 * When all three differences pass 1000 the channel becomes 250000 minus the difference. For
	 * example, R 200 against 100 gives 204800 - 102400 = 102400, then 147600, which packs to 144;
	 * otherwise it packs to 100. The last pixel has no neighbour and keeps its colour.
	 */
	public void convertBlackWhite() {
		for (int i = 0; i < mRGBData.length; i++) {
			// (x & 0xff0000) >> 6, (x & 0xff00) << 2 and (x & 0xff) << 10 all equal channel *
			// 1024, so 255 becomes 261120.
			int RAvg1 = (mRGBData[i] & 0xff0000) >> 6;
			int GAvg1 = (mRGBData[i] & 0xff00) << 2;
			int BAvg1 = (mRGBData[i] & 0x0000ff) << 10;
			int RAvg2 = 0;
			int GAvg2 = 0;
			int BAvg2 = 0;

			if (i + 1 < mRGBData.length) {
				RAvg2 = (mRGBData[i + 1] & 0xff0000) >> 6;
				GAvg2 = (mRGBData[i + 1] & 0xff00) << 2;
				BAvg2 = (mRGBData[i + 1] & 0x0000ff) << 10;
				if (Math.abs(RAvg1 - RAvg2) > 1000
						&& Math.abs(GAvg1 - GAvg2) > 1000
						&& Math.abs(BAvg1 - BAvg2) > 1000) {
					RAvg1 = 250000 - Math.abs(RAvg1 - RAvg2);
					GAvg1 = 250000 - Math.abs(GAvg1 - GAvg2);
					BAvg1 = 250000 - Math.abs(BAvg1 - BAvg2);
				} else {
					RAvg1 = 0 + Math.abs(RAvg1 - RAvg2);
					GAvg1 = 0 + Math.abs(GAvg1 - GAvg2);
					BAvg1 = 0 + Math.abs(BAvg1 - BAvg2);
				}
			}
			mRGBData[i] = 0xFF000000 | ((RAvg1 << 6) & 0x00FF0000)
					| ((GAvg1 >> 2) & 0x0000FF00) | ((BAvg1 >> 10) & 0x000000FF);
		}
	}

	public void convertWireFrame(Canvas _canvas, int w, int h) {
		for (int i = 0; i < mRGBData.length; i++) {
			int RAvg1 = (mRGBData[i] & 0xff0000) >> 6;
			int GAvg1 = (mRGBData[i] & 0xff00) << 2;
			int BAvg1 = (mRGBData[i] & 0x0000ff) << 10;
			// Darkens every channel to a fifth: 200 becomes 204800 / 5 = 40960, which packs back
			// to 40.
			RAvg1 = RAvg1 / 5 + 0;
			GAvg1 = GAvg1 / 5 + 0;
			BAvg1 = BAvg1 / 5 + 0;
			mRGBData[i] = 0xFF000000 | ((RAvg1 << 6) & 0x00FF0000)
					| ((GAvg1 >> 2) & 0x0000FF00) | ((BAvg1 >> 10) & 0x000000FF);
		}
	}

	public void convertNone() {
		for (int i = 0; i < mRGBData.length; i++) {
			int R = (mRGBData[i] >> 16) & 0x000000FF;
			int G = (mRGBData[i] >> 8) & 0x000000FF;
			int B = (mRGBData[i]) & 0x000000FF;
			// Keeps only a channel that is strictly larger than both others: (200, 100, 50)
			// becomes (200, 0, 0). Ties such as (200, 200, 50) pass no test and stay unchanged.
			if (R > G && R > B) {
				G = 0;
				B = 0;
			}
			if (G > R && G > B) {
				R = 0;
				B = 0;
			}
			if (B > R && B > G) {
				G = 0;
				R = 0;
			}
			mRGBData[i] = Color.argb(255, R, G, B);
		}
	}

	public void convertThermalView(Canvas _canvas, int w, int h) {
		for (int i = 0; i < mRGBData.length; i++) {
			int RAvg1 = (mRGBData[i] & 0xff0000) >> 6;
			int GAvg1 = (mRGBData[i] & 0xff00) << 2;
			int BAvg1 = (mRGBData[i] & 0x0000ff) << 10;
			// Scaled values never equal 125000 exactly, since they are multiples of 1024. So every
			// channel takes one branch of each pair, and a value lowered by the first test is
			// raised again by the second. For example, R 200: 204800 becomes 79596, then 204517,
			// which packs to 199. R 50: 51200 becomes 176149, which packs to 172.
			if (Math.abs(RAvg1) > 125000) {
				RAvg1 = RAvg1 - (RAvg1 / 1000 + 125000);
			}
			if (Math.abs(BAvg1) > 125000) {
				BAvg1 = BAvg1 - (BAvg1 / 1000 + 125000);
			}
			if (Math.abs(GAvg1) > 125000) {
				GAvg1 = GAvg1 - (GAvg1 / 1000 + 125000);
			}
			if (Math.abs(RAvg1) < 125000) {
				RAvg1 = RAvg1 + (125000 - RAvg1 / 1000);
			}
			if (Math.abs(BAvg1) < 125000) {
				BAvg1 = BAvg1 + (125000 - BAvg1 / 1000);
			}
			if (Math.abs(GAvg1) < 125000) {
				GAvg1 = GAvg1 + (125000 - GAvg1 / 1000);
			}

			mRGBData[i] = 0xFF000000 | ((RAvg1 << 6) & 0x00FF0000)
					| ((GAvg1 >> 2) & 0x0000FF00) | ((BAvg1 >> 10) & 0x000000FF);
		}
	}

	protected void drawArtBitmap(Canvas _canvas) {
		paintBlack = new Paint();
		_canvas.drawColor(Color.BLACK);
		textPaint = new TextPaint();
		textPaint.setColor(Color.GREEN);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(5);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		int i = 0;
		try {
			// Samples every sixth row and column of the buffer, plus the cells offset by 2 and by
			// 4, and draws a green X at each one whose mixed value exceeds 12. The + 2 and + 4
			// reads can run past the array end, which throws; the empty catch then ends the
			// drawing.
			while (i < mImageWidth) {
				for (int j = 0; j < mImageHeight; j = j + 6) {
					int lum = (((mRGBDataFinal[i * mImageHeight + j]) >> 16)
							& (((mRGBData[i * mImageHeight + j]) >> 8) + 0x00000FF)
							& ((mRGBDataFinal[i * mImageHeight + j]) + 0x00000FF) & 0x000000FF);
					if (lum > 12) {
						textPaint.setColor(Color.GREEN);
						_canvas.drawText("X", j, i, textPaint);
					}
					lum = (((mRGBDataFinal[(i + 2) * mImageHeight + j + 2]) >> 16)
							& (((mRGBData[(i + 2) * mImageHeight + j + 2]) >> 8) + 0x00000FF)
							& ((mRGBDataFinal[(i + 2) * mImageHeight + j + 2]) + 0x00000FF) & 0x000000FF);
					if (lum > 12) {
						textPaint.setColor(Color.GREEN);
						_canvas.drawText("X", j + 2, i + 2, textPaint);
					}
					lum = (((mRGBDataFinal[(i + 4) * mImageHeight + j + 4]) >> 16)
							& (((mRGBData[(i + 4) * mImageHeight + j + 4]) >> 8) + 0x00000FF)
							& ((mRGBDataFinal[(i + 4) * mImageHeight + j + 4]) + 0x00000FF) & 0x000000FF);
					if (lum > 12) {
						textPaint.setColor(Color.GREEN);
						_canvas.drawText("X", j + 4, i + 4, textPaint);
					}
				}
				i = i + 6;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
		}
	}

	protected void drawEffect(Canvas _canvas) {
		float w = weight;
		// Turns the 1..100 weight into 0.01..1.0.
		w = w / 100;
		Native.thermalVision(mYUVData, mImageWidth, mImageHeight, mRGBData,
				mRGBDataFinal, w);
		// The buffer is read as mImageWidth rows of mImageHeight pixels, so the bitmap appears
		// with width and height swapped.
		_canvas.drawBitmap(mRGBDataFinal, 0, mImageHeight, 0, 0, mImageHeight,
				mImageWidth, false, null);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until mBitmap has been assigned; the constructor leaves it null.
		if (mBitmap != null) {
			drawEffect(canvas);
		}
		super.onDraw(canvas);
	}

	public DrawOnTop(Context context) {
		super(context);
		mPaintRed = new Paint();
		mPaintRed.setStyle(Paint.Style.FILL);
		mPaintRed.setColor(Color.RED);
		mPaintRed.setTextSize(25);
		mBitmap = null;
		mYUVData = null;
		mRGBData = null;
		// Keeps a drawing cache of what was drawn, at quality 100.
		setDrawingCacheEnabled(true);
		setDrawingCacheQuality(100);
	}

	public static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width,
			int height) {
		final int frameSize = width * height;
		// U and V are first stored for every pixel and averaged over 2x2 blocks in the second
		// pass. yuv420sp needs at least frameSize * 3 / 2 bytes. For white, Y = ((220 * 255 + 128)
		// >> 8) + 16 = 235.
		int[] U = new int[frameSize];
		int[] V = new int[frameSize];
		for (int j = 0; j < height; j++) {
			// one index is used both for reading argb and writing the Y plane
			int index = j * width;
			for (int i = 0; i < width; i++) {
				int r = (argb[index] & 0xff0000) >> 16;
				int g = (argb[index] & 0xff00) >> 8;
				int b = argb[index] & 0xff;
				// well known RGB to YUV algorithm
				int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
				int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
				int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
				yuv420sp[index] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255
						: y));
				U[index] = u;
				V[index++] = v;

			}
		}

		// One V/U pair per 2x2 block, averaged with >> 2, clamped to a byte and written after
		// the Y plane from frameSize on, as decodeYUV420SP reads it: each chroma row holds width
		// bytes. height must be even, because pos + width reads the next row.
		for (int j = 0; j < height; j += 2) {
			int uvIndex = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			int pos = j * width;
			for (int i = 0; i < width; i += 2) {
				u = U[pos] + U[pos + 1] + U[pos + width] + U[pos + width + 1];
				u = u >> 2;
				v = V[pos] + V[pos + 1] + V[pos + width] + V[pos + width + 1];
				v = v >> 2;
				yuv420sp[uvIndex++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255
						: v));
				yuv420sp[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255
						: u));
				pos = pos + 2;
			}
		}
	}

	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width,
			int height) {
		final int frameSize = width * height;

		// The two rows of each pair share one chroma row, because uvp restarts at frameSize + (j
		// >> 1) * width; within a row, a V/U pair is read on even columns and reused for the odd
		// column after it.
		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (yuv420sp[yp] & 0xff) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (yuv420sp[uvp++] & 0xff) - 128;
					u = (yuv420sp[uvp++] & 0xff) - 128;
				}

				// The arithmetic is fixed point scaled by 1024, clamped to 0..262143 (18 bits).
				// The shifts then keep the top 8 bits of each channel. For example, Y 235 with no
				// chroma gives 219 * 1192 = 261048, which becomes 254.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	public static void decodeYUV420SPGrayscale(int[] rgb, byte[] yuv420sp,
			int width, int height) {
		final int frameSize = width * height;

		// Reads only the Y plane and writes its level, minus 16, to all three channels, giving
		// gray.
		for (int pix = 0; pix < frameSize; pix++) {
			int pixVal = (yuv420sp[pix] & 0xff) - 16;
			if (pixVal < 0)
				pixVal = 0;
			if (pixVal > 255)
				pixVal = 255;
			rgb[pix] = 0xff000000 | (pixVal << 16) | (pixVal << 8) | pixVal;
		}
	}

	public static void calculateIntensityHistogram(int[] rgb, int[] histogram,
			int width, int height, int component) {
		// histogram must hold at least 256 bins; it is cleared first, so counts never carry over
		// between calls.
		for (int i = 0; i < 256; i++) {
			histogram[i] = 0;
		}

		if (component == 0) {
			// Only every third pixel is counted. Component 0 counts red, 1 counts green and any
			// other value counts blue.
			for (int pix = 0; pix < width * height; pix += 3) {
				int pixVal = (rgb[pix] >> 16) & 0xff;
				histogram[pixVal]++;
			}
		} else {
			if (component == 1) {
				for (int pix = 0; pix < width * height; pix += 3) {
					int pixVal = (rgb[pix] >> 8) & 0xff;
					histogram[pixVal]++;
				}
			} else {
				for (int pix = 0; pix < width * height; pix += 3) {
					int pixVal = rgb[pix] & 0xff;
					histogram[pixVal]++;
				}
			}
		}
	}
}
