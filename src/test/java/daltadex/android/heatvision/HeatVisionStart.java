package daltadex.android.heatvision;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The app's start, with Robolectric playing the platform: creates HeatVision, gives its preview a
 * surface as the window would, hands the camera a few frames of a brightness ramp and writes what
 * the window then shows to target/heatvision.png. Run: mvn -q test -Dtest=HeatVisionStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeatVisionStart {
	/** The shadow camera's preview size. */
	static final int WIDTH = 640, HEIGHT = 480;

	/** Creates HeatVision as the platform does, and the preview's surface as the window would. */
	static ActivityController<HeatVision> start() {
		ActivityController<HeatVision> controller = Robolectric.buildActivity(HeatVision.class)
				.setup();
		FakeSurfaceHolder holder = shadowOf(preview(controller.get())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGB_565, WIDTH, HEIGHT);
		return controller;
	}

	static Preview preview(HeatVision activity) {
		return (Preview) ((FrameLayout) activity.findViewById(R.id.frameLayout1)).getChildAt(0);
	}

	static DrawOnTop overlay(HeatVision activity) {
		return (DrawOnTop) ((FrameLayout) activity.findViewById(R.id.frameLayout1)).getChildAt(1);
	}

	/** An NV21 frame of neutral colour whose Y at column x is y(x). */
	static byte[] frame(int width, int height, IntUnaryOperator y) {
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int i = 0; i < width * height; i++) {
			frame[i] = (byte) y.applyAsInt(i % width);
		}
		return frame;
	}

	/** Hands the camera a frame, then draws the overlay as the window would. */
	static void deliver(HeatVision activity, byte[] frame) {
		shadowOf(preview(activity).mCamera).invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
		DrawOnTop overlay = overlay(activity);
		overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(),
				Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void run() throws IOException {
		HeatVision activity = start().get();
		for (int i = 0; i < 3; i++) {
			deliver(activity, frame(WIDTH, HEIGHT, x -> 16 + x * 220 / WIDTH));
		}
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/heatvision.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/heatvision.png");
	}
}
