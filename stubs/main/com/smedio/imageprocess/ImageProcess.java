/*
 * Stand-in for com.smedio.imageprocess.ImageProcess (photo effects library, not served on Maven
 * Central): the effects PhotographFragment calls, done pixel by pixel in Java on ARGB_8888 bitmaps.
 * The effect* methods change the (mutable) bitmap in place; effectArt, sharpenImageAmeliorate,
 * blurImageAmeliorate and oldRemeber return a new bitmap.
 */
package com.smedio.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ImageProcess {

	/** Grey levels: each pixel becomes its luminance. */
	public static void effectBlackWhite(Bitmap bitmap) {
		int[] px = pixels(bitmap);
		for (int i = 0; i < px.length; i++) {
			int grey = luminance(px[i]);
			px[i] = Color.argb(Color.alpha(px[i]), grey, grey, grey);
		}
		store(bitmap, px);
	}

	/**
	 * Oil paint: each pixel takes the mean colour of the most common intensity class (out of
	 * level classes) in the square of the given radius around it.
	 */
	public static void effectOilPaint(Bitmap bitmap, int radius, int level) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] src = pixels(bitmap);
		int[] out = new int[src.length];
		int[] count = new int[level];
		int[] sumR = new int[level];
		int[] sumG = new int[level];
		int[] sumB = new int[level];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				java.util.Arrays.fill(count, 0);
				java.util.Arrays.fill(sumR, 0);
				java.util.Arrays.fill(sumG, 0);
				java.util.Arrays.fill(sumB, 0);
				for (int dy = -radius; dy <= radius; dy++) {
					int yy = clamp(y + dy, 0, h - 1);
					for (int dx = -radius; dx <= radius; dx++) {
						int c = src[yy * w + clamp(x + dx, 0, w - 1)];
						int k = luminance(c) * (level - 1) / 255;
						count[k]++;
						sumR[k] += Color.red(c);
						sumG[k] += Color.green(c);
						sumB[k] += Color.blue(c);
					}
				}
				int best = 0;
				for (int k = 1; k < level; k++) {
					if (count[k] > count[best]) {
						best = k;
					}
				}
				out[y * w + x] = Color.argb(Color.alpha(src[y * w + x]), sumR[best] / count[best],
						sumG[best] / count[best], sumB[best] / count[best]);
			}
		}
		store(bitmap, out);
	}

	/** Lomo: stronger contrast and a dark vignette towards the corners. */
	public static void effectLomo(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] px = pixels(bitmap);
		float cx = w / 2f;
		float cy = h / 2f;
		float maxDist = (float) Math.sqrt(cx * cx + cy * cy);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = px[y * w + x];
				float d = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / maxDist;
				float shade = 1f - 0.7f * d * d;
				px[y * w + x] = Color.argb(Color.alpha(c), contrast(Color.red(c), shade),
						contrast(Color.green(c), shade), contrast(Color.blue(c), shade));
			}
		}
		store(bitmap, px);
	}

	/** Polaroid tone: faded blacks and a warm cast. */
	public static void effectPolaroid(Bitmap bitmap) {
		int[] px = pixels(bitmap);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = Color.argb(Color.alpha(c), clamp(24 + Color.red(c) * 220 / 255 + 12, 0, 255),
					24 + Color.green(c) * 220 / 255, clamp(24 + Color.blue(c) * 220 / 255 - 12, 0, 255));
		}
		store(bitmap, px);
	}

	/** Adds level to every colour channel. */
	public static void effectBrightness(Bitmap bitmap, int level) {
		int[] px = pixels(bitmap);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = Color.argb(Color.alpha(c), clamp(Color.red(c) + level, 0, 255),
					clamp(Color.green(c) + level, 0, 255), clamp(Color.blue(c) + level, 0, 255));
		}
		store(bitmap, px);
	}

	/** Pencil sketch: the grey image colour-dodged with its blurred negative. */
	public static void effectSketch(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] px = pixels(bitmap);
		int[] negative = new int[px.length];
		for (int i = 0; i < px.length; i++) {
			int inv = 255 - luminance(px[i]);
			negative[i] = Color.rgb(inv, inv, inv);
		}
		int[] blurred = convolve(negative, w, h, new int[] {1, 2, 1, 2, 4, 2, 1, 2, 1}, 16);
		for (int i = 0; i < px.length; i++) {
			int grey = luminance(px[i]);
			int b = Color.red(blurred[i]);
			int v = b >= 255 ? 255 : Math.min(255, grey * 255 / (255 - b));
			px[i] = Color.argb(Color.alpha(px[i]), v, v, v);
		}
		store(bitmap, px);
	}

	/** A copy of the picture with the text written in its lower right corner. */
	public static Bitmap effectArt(Context context, Bitmap bitmap, String text) {
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(Math.max(12, result.getHeight() / 12));
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(text, result.getWidth() - 8, result.getHeight() - 8, paint);
		return result;
	}

	/** Sharpened copy (3x3 Laplacian sharpen). */
	public static Bitmap sharpenImageAmeliorate(Bitmap bitmap) {
		return create(bitmap, convolve(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight(),
				new int[] {0, -1, 0, -1, 5, -1, 0, -1, 0}, 1));
	}

	/** Blurred copy (3x3 Gaussian). */
	public static Bitmap blurImageAmeliorate(Bitmap bitmap) {
		return create(bitmap, convolve(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight(),
				new int[] {1, 2, 1, 2, 4, 2, 1, 2, 1}, 16));
	}

	/** Old photo: sepia-toned copy. */
	public static Bitmap oldRemeber(Bitmap bitmap) {
		int[] px = pixels(bitmap);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = Color.red(c);
			int g = Color.green(c);
			int b = Color.blue(c);
			px[i] = Color.argb(Color.alpha(c), clamp((393 * r + 769 * g + 189 * b) / 1000, 0, 255),
					clamp((349 * r + 686 * g + 168 * b) / 1000, 0, 255),
					clamp((272 * r + 534 * g + 131 * b) / 1000, 0, 255));
		}
		return create(bitmap, px);
	}

	private static int[] pixels(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	private static void store(Bitmap bitmap, int[] px) {
		int w = bitmap.getWidth();
		bitmap.setPixels(px, 0, w, 0, 0, w, bitmap.getHeight());
	}

	private static Bitmap create(Bitmap like, int[] px) {
		Bitmap result = Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
		store(result, px);
		return result;
	}

	/** 3x3 convolution of the colour channels, edges repeated; alpha is kept. */
	private static int[] convolve(int[] src, int w, int h, int[] kernel, int divisor) {
		int[] out = new int[src.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int r = 0;
				int g = 0;
				int b = 0;
				for (int k = 0; k < 9; k++) {
					int c = src[clamp(y + k / 3 - 1, 0, h - 1) * w + clamp(x + k % 3 - 1, 0, w - 1)];
					r += Color.red(c) * kernel[k];
					g += Color.green(c) * kernel[k];
					b += Color.blue(c) * kernel[k];
				}
				out[y * w + x] = Color.argb(Color.alpha(src[y * w + x]), clamp(r / divisor, 0, 255),
						clamp(g / divisor, 0, 255), clamp(b / divisor, 0, 255));
			}
		}
		return out;
	}

	/** Contrast raised around mid grey, then scaled by shade. */
	private static int contrast(int v, float shade) {
		return clamp((int) (((v - 128) * 1.3f + 128) * shade), 0, 255);
	}

	private static int luminance(int c) {
		return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}
}
