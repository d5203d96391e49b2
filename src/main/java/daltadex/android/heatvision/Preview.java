package daltadex.android.heatvision;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview under the overlay. Every preview frame (NV21) is copied into the overlay, which
 * draws the heat picture from it.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback {
	Camera mCamera;
	DrawOnTop mDrawOnTop;
	public ContentResolver contentResolver;

	Preview(Context context, DrawOnTop drawOnTop) {
		super(context);
		mDrawOnTop = drawOnTop;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			stopCamera();
			return;
		}
		// The sensor is landscape and the screen portrait.
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				// The overlay is sized on the first frame; mBitmap then marks it as ready.
				if (mDrawOnTop.mBitmap == null) {
					mDrawOnTop.mFrameSize = camera.getParameters().getPreviewSize();
					mDrawOnTop.mImageWidth = mDrawOnTop.mFrameSize.width;
					mDrawOnTop.mImageHeight = mDrawOnTop.mFrameSize.height;
					int size = mDrawOnTop.mImageWidth * mDrawOnTop.mImageHeight;
					mDrawOnTop.mYUVData = new byte[data.length];
					mDrawOnTop.mRGBData = new int[size];
					mDrawOnTop.mRGBDataFinal = new int[size];
					mDrawOnTop.mBitmap = Bitmap.createBitmap(mDrawOnTop.mImageHeight,
							mDrawOnTop.mImageWidth, Bitmap.Config.ARGB_8888);
				}
				System.arraycopy(data, 0, mDrawOnTop.mYUVData, 0, data.length);
				mDrawOnTop.invalidate();
			}
		});
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCamera();
	}

	public void flashOn() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void flashOff() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	private void setFlashMode(String mode) {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(mode);
			mCamera.setParameters(parameters);
		}
	}

	/**
	 * Saves what the overlay shows as a new JPEG in HEATVISION, the folder the gallery button
	 * reads, and adds it to the media store. Before the first frame there is nothing to save.
	 */
	public void takePicture() {
		if (mDrawOnTop.mBitmap == null) {
			return;
		}
		Bitmap picture = mDrawOnTop.getDrawingCache();
		File dir = new File(Environment.getExternalStorageDirectory() + "/HEATVISION");
		dir.mkdirs();
		try {
			File file = File.createTempFile("HEATVISION_", ".jpg", dir);
			FileOutputStream out = new FileOutputStream(file);
			try {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			MediaStore.Images.Media.insertImage(contentResolver, picture, file.getName(), null);
		} catch (IOException e) {
		}
	}

	/** Safe to call again: onDestroy calls it after surfaceDestroyed may have. */
	public void stopCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
