package daltadex.android.heatvision;

import static daltadex.android.heatvision.HeatVisionStart.HEIGHT;
import static daltadex.android.heatvision.HeatVisionStart.WIDTH;
import static daltadex.android.heatvision.HeatVisionStart.deliver;
import static daltadex.android.heatvision.HeatVisionStart.frame;
import static daltadex.android.heatvision.HeatVisionStart.overlay;
import static daltadex.android.heatvision.HeatVisionStart.preview;
import static daltadex.android.heatvision.HeatVisionStart.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.android.internal.os.BackgroundThread;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeatVisionTest {

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void click(HeatVision activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File pictures() {
		return new File(Environment.getExternalStorageDirectory(), "HEATVISION");
	}

	@Test
	public void startShowsPreviewUnderOverlayButtonsBarAndAd() throws Exception {
		HeatVision activity = Robolectric.buildActivity(HeatVision.class).setup().get();
		assertTrue(preview(activity) instanceof Preview);
		assertTrue(overlay(activity) instanceof DrawOnTop);
		for (int id : new int[] { R.id.imgBtnCapture, R.id.imgBtnEffect, R.id.imgBtnGallery,
				R.id.imgBtnShare, R.id.imgBtnFlash, R.id.imgBtnSaveTheSquareHero }) {
			assertTrue(activity.findViewById(id) instanceof ImageButton);
		}
		assertEquals(51, ((VerticalSeekBar) activity.findViewById(R.id.skBar)).getProgress());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The stand-in ad is used up once shown.
		assertFalse(((InterstitialAd) field(activity, "interstitial")).isLoaded());
	}

	@Test
	public void shareStartsChooserWithAppLink() {
		HeatVision activity = start().get();
		click(activity, R.id.imgBtnShare);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("market.android.com/details"));
	}

	@Test
	public void squareHeroOpensStoreOrSaysItIsMissing() {
		HeatVision activity = start().get();
		click(activity, R.id.imgBtnSaveTheSquareHero);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("market://details?id=com.cesharp"), view.getData());

		shadowOf(activity.getApplication()).checkActivities(true);
		click(activity, R.id.imgBtnSaveTheSquareHero);
		assertEquals("Google Play application not found", ShadowToast.getTextOfLatestToast());
	}

	/** Starts HeatVision once more; returns the rating dialog if this start showed one. */
	private static AlertDialog nextStart() {
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(HeatVision.class).setup();
		return ShadowDialog.getShownDialogs().size() > shown ? ShadowAlertDialog
				.getLatestAlertDialog() : null;
	}

	private static void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratingPromptOnThirdStartYesOpensStorePageForGood() {
		assertNull(nextStart());
		assertNull(nextStart());
		answer(nextStart(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=daltadex.android.heatvision"), store.getData());
		for (int i = 0; i < 4; i++) {
			assertNull(nextStart());
		}
	}

	@Test
	public void ratingPromptNoAndCancelComeBackThreeStartsLaterNeverStops() {
		nextStart();
		nextStart();
		answer(nextStart(), AlertDialog.BUTTON_NEUTRAL);
		assertNull(nextStart());
		assertNull(nextStart());
		nextStart().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStart());
		assertNull(nextStart());
		answer(nextStart(), AlertDialog.BUTTON_NEGATIVE);
		for (int i = 0; i < 4; i++) {
			assertNull(nextStart());
		}
	}

	@Test
	public void closingReleasesCameraWithOrWithoutSurface() {
		ActivityController<HeatVision> noSurface = Robolectric.buildActivity(HeatVision.class)
				.setup();
		noSurface.destroy();

		ActivityController<HeatVision> started = start();
		Camera camera = preview(started.get()).mCamera;
		started.destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void liveFrameReachesOverlayWhichSizesItselfAndDraws() {
		HeatVision activity = start().get();
		DrawOnTop overlay = overlay(activity);
		assertNull(overlay.mBitmap);
		assertTrue(shadowOf(preview(activity).mCamera).isPreviewing());
		deliver(activity, frame(WIDTH, HEIGHT, x -> 200));
		assertEquals(WIDTH, overlay.mImageWidth);
		assertEquals(HEIGHT, overlay.mImageHeight);
		assertNotNull(overlay.mBitmap);
		assertTrue(overlay.mRGBDataFinal[0] != 0);
	}

	@Test
	public void flashButtonTurnsTorchOnThenOff() {
		HeatVision activity = start().get();
		Camera camera = preview(activity).mCamera;
		click(activity, R.id.imgBtnFlash);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		click(activity, R.id.imgBtnFlash);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}

	private static File capture(HeatVision activity) {
		click(activity, R.id.imgBtnCapture);
		File[] files = pictures().listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureSavesHeatPictureAndTellsMediaStore() {
		HeatVision activity = start().get();
		click(activity, R.id.imgBtnCapture);
		assertFalse(pictures().exists() && pictures().list().length > 0);

		deliver(activity, frame(WIDTH, HEIGHT, x -> 16 + x * 220 / WIDTH));
		File file = capture(activity);
		Bitmap picture = BitmapFactory.decodeFile(file.getPath());
		DrawOnTop overlay = overlay(activity);
		assertEquals(overlay.getWidth(), picture.getWidth());
		assertEquals(overlay.getHeight(), picture.getHeight());
		assertTrue(picture.getPixel(0, 0) != picture.getPixel(0, picture.getHeight() - 1));
		Cursor media = activity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(1, media.getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gallerySaysNoPicturesOrScansAndViewsTheSavedOne() throws Exception {
		HeatVision activity = start().get();
		click(activity, R.id.imgBtnGallery);
		assertEquals("No pictures taken yet.", ShadowToast.getTextOfLatestToast());

		deliver(activity, frame(WIDTH, HEIGHT, x -> 100));
		File file = capture(activity);
		// Holds the platform's own scan result back, so that this test gives it.
		shadowOf(BackgroundThread.get().getLooper()).pause();
		click(activity, R.id.imgBtnGallery);
		assertEquals(file.getPath(), field(activity, "SCAN_PATH"));
		Uri uri = Uri.parse("content://media/external/images/media/1");
		activity.onScanCompleted(file.getPath(), uri);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uri, view.getData());
		assertEquals("image/*", view.getType());
	}

	@Test
	public void heatViewIsColdAtTopAndHotAtBottom() {
		HeatVision activity = start().get();
		deliver(activity, frame(WIDTH, HEIGHT, x -> x < WIDTH / 2 ? 60 : 180));
		int[] heat = overlay(activity).mRGBDataFinal;
		int top = heat[0];
		int bottom = heat[(WIDTH - 1) * HEIGHT];
		assertTrue((top & 0xff) > ((top >> 16) & 0xff));
		assertTrue(((bottom >> 16) & 0xff) > (bottom & 0xff));
	}

	/** How far a pixel's blue is from the grey camera colour. */
	private static int strength(HeatVision activity) {
		deliver(activity, frame(WIDTH, HEIGHT, x -> 60));
		DrawOnTop overlay = overlay(activity);
		return (overlay.mRGBDataFinal[0] & 0xff) - (overlay.mRGBData[0] & 0xff);
	}

	private static void touch(VerticalSeekBar bar, int action, float y) {
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0));
	}

	@Test
	public void strengthBarDraggedUpMakesHeatStrongerAndBottomGivesOne() {
		HeatVision activity = start().get();
		VerticalSeekBar bar = (VerticalSeekBar) activity.findViewById(R.id.skBar);
		int h = bar.getHeight();
		touch(bar, MotionEvent.ACTION_DOWN, h * 0.9f);
		int weak = strength(activity);
		assertEquals(10, overlay(activity).weight);
		touch(bar, MotionEvent.ACTION_MOVE, h * 0.1f);
		touch(bar, MotionEvent.ACTION_UP, h * 0.1f);
		assertEquals(90, overlay(activity).weight);
		assertTrue(strength(activity) > weak);

		touch(bar, MotionEvent.ACTION_DOWN, h);
		assertEquals(1, overlay(activity).weight);
	}

	@Test
	public void thermalVisionRules() {
		// Brighter is hotter: black, blue, purple, red, yellow, near white. Weight 1 is pure heat.
		int[] ys = { 16, 52, 90, 126, 198, 235 };
		int[] rgb = new int[ys.length * 2];
		int[] out = new int[rgb.length];
		Native.thermalVision(frame(ys.length, 2, x -> ys[x]), ys.length, 2, rgb, out, 1f);
		int[] expected = { 0x000000, 0x0000F6, 0x8200F9, 0xFF0100, 0xFFFA00, 0xFFFFF9 };
		for (int x = 0; x < ys.length; x++) {
			assertEquals(0xFF000000 | expected[x], out[x * 2 + 1]);
		}

		// Frame pixel (x, y) lands at x * height + (height - 1 - y); weight 0 keeps the camera
		// colour and a low weight stays near it.
		byte[] yuv = frame(4, 2, x -> 20 + 30 * x);
		for (int x = 0; x < 4; x++) {
			yuv[4 + x] = (byte) (150 + 20 * x);
		}
		rgb = new int[8];
		out = new int[8];
		Native.thermalVision(yuv, 4, 2, rgb, out, 0f);
		for (int i = 0; i < 8; i++) {
			assertEquals(rgb[i], out[(i % 4) * 2 + 1 - i / 4]);
		}
		Native.thermalVision(yuv, 4, 2, rgb, out, 0.01f);
		for (int i = 0; i < 8; i++) {
			int shown = out[(i % 4) * 2 + 1 - i / 4];
			for (int shift = 0; shift <= 16; shift += 8) {
				assertTrue(Math.abs(((shown >> shift) & 0xff) - ((rgb[i] >> shift) & 0xff)) <= 3);
			}
		}

		// Encoding 2x2 blocks of one colour each and decoding them gives the colours back.
		int[] colours = { 0xFFC03020, 0xFF20C040, 0xFF3040C0, 0xFF808080 };
		int[] argb = new int[4 * 4];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = colours[(i / 8) * 2 + (i % 4) / 2];
		}
		yuv = new byte[4 * 4 * 3 / 2];
		DrawOnTop.encodeYUV420SP(yuv, argb, 4, 4);
		DrawOnTop.decodeYUV420SP(rgb = new int[argb.length], yuv, 4, 4);
		for (int i = 0; i < argb.length; i++) {
			for (int shift = 0; shift <= 16; shift += 8) {
				assertTrue(Math.abs(((rgb[i] >> shift) & 0xff) - ((argb[i] >> shift) & 0xff)) <= 4);
			}
		}
	}
}
