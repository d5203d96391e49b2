/*
 * Runs the camera screen: a full-screen portrait layout where the camera Preview and the DrawOnTop
 * overlay are stacked in one FrameLayout, with buttons for capture, flash, sharing, a store page
 * and the gallery. A vertical seek bar writes the effect weight straight into the overlay. The
 * gallery button starts a three-step media scanner exchange: the click connects,
 * onMediaScannerConnected scans SCAN_PATH, and onScanCompleted opens a viewer and drops the
 * connection. askReview counts launches in preferences and offers a rating dialog on the third
 * one. An interstitial ad starts loading in onCreate and is shown from its load callback.
 */
package daltadex.android.heatvision;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class HeatVision extends Activity implements
		MediaScannerConnection.MediaScannerConnectionClient {
	private String[] allFiles;
	/**
	 * Set by the gallery click before connect and read in onMediaScannerConnected, so it must be
	 * assigned first.
	 */
	private String SCAN_PATH;
	private static final String FILE_TYPE = "*/*";
	private MediaScannerConnection conn;
	private Preview mPreview;
	private ImageButton imgButtonCapture;
	private ImageButton imgButtonEffect;
	private ImageButton imgButtonGallery;
	private ImageButton imgButtonShare;
	private ImageButton imgButtonFlash;
	private ImageButton imgButtonSaveTheSquareHero;
	private DrawOnTop mDrawOnTop;
	private FrameLayout frmLayout;
	private Effect effect;
	/**
	 * Tracks the flash state for the toggle button; it starts false, so the first press turns the
	 * flash on.
	 */
	private boolean flash;
	private AdRequest adRequest;
	private VerticalSeekBar vSeekBar;
	private InterstitialAd interstitial;
	/**
	 * Hold the launch count and review choice that askReview loads and saves under the keys
	 * "times" and "do".
	 */
	private boolean scanReady;

	private SharedPreferences mPrefs;
	private int times;
	private String doReview;

	enum Effect {
		SOBEL, INVERTEDSOBEL, GRAINY, COLORLETTERS, CHALK, SOBELCOLOR, CELSHADE, PENCIL, BLACKWHITE, THERMAL, CELSHADECLEAN;
	}

	// Google Analytics
	protected GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// To make the application full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				// getThis is needed because this inside the listener is the listener, not the
				// Activity.
				getThis().displayInterstitial();
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);

		// The overlay is built first because the Preview constructor takes it.
		mDrawOnTop = new DrawOnTop(this);

		// Create our Preview view.
		mPreview = new Preview(this, mDrawOnTop);
		mPreview.contentResolver = getContentResolver();
		setContentView(R.layout.main);

		// Google Analytics ///////////////////////////////////////////////////////////
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setProductVersion("HeatVision", "1.0.0");
		tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/HEATVISION");
		tracker.dispatch();
		//////////////////////////////////////////////////////////////////////////////////

		/** Add the preview and the overlay to the screen */
		frmLayout = (FrameLayout) findViewById(R.id.frameLayout1);
		// The preview is added before the overlay, so the overlay draws on top of the camera
		// image.
		frmLayout.addView(mPreview, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		frmLayout.addView(mDrawOnTop, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		imgButtonCapture = (ImageButton) findViewById(R.id.imgBtnCapture);
		imgButtonEffect = (ImageButton) findViewById(R.id.imgBtnEffect);
		imgButtonGallery = (ImageButton) findViewById(R.id.imgBtnGallery);
		imgButtonShare = (ImageButton) findViewById(R.id.imgBtnShare);
		imgButtonFlash = (ImageButton) findViewById(R.id.imgBtnFlash);
		imgButtonSaveTheSquareHero = (ImageButton) findViewById(R.id.imgBtnSaveTheSquareHero);

		askReview();

		vSeekBar = (VerticalSeekBar) findViewById(R.id.skBar);
		vSeekBar.setMax(100);
		vSeekBar.setProgress(51);
		vSeekBar
				.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

					/**
					 * Notification that the progress level has changed.
					 * Clients can use the fromUser parameter to distinguish
					 * user-initiated changes from those that occurred
					 * programmatically.
					 * 
					 * @param seekBar
					 *            The SeekBar whose progress has changed
					 * @param progress
					 *            The current progress level. This will be in the
					 *            range 0..max where max was set by setMax(int).
					 * @param fromUser
					 *            True if the progress change was initiated by
					 *            the user.
					 */
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress 0 is raised to 1, so weight stays within 1..100.
						if (progress == 0)
							progress = 1;
						mDrawOnTop.weight = progress;
					}

					/**
					 * Notification that the user has started a touch gesture.
					 * 
					 * @param seekBar
					 *            The SeekBar in which the touch gesture began
					 */
					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					/**
					 * Notification that the user has finished a touch gesture.
					 * 
					 * @param seekBar
					 *            The SeekBar in which the touch gesture began
					 */
					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}
				});

		/** Listener of the button opening the Square Hero store page */
		imgButtonSaveTheSquareHero.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "market://details?id=com.cesharp";
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(url);
				i.setData(u);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getThis(), "Google Play application not found",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		/** Listener of the button toggling the flash */
		imgButtonFlash.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flash) {
					mPreview.flashOff();
					flash = false;
				} else {
					mPreview.flashOn();
					flash = true;
				}
			}
		});

		/** Listener of the button for sharing the application link */
		imgButtonShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent
						.putExtra(Intent.EXTRA_TEXT,
								"https://market.android.com/details?id=daltadex.android.heatvision");
				startActivity(Intent.createChooser(shareIntent, "Share with"));
			}
		});

		/** Listener of the button opening a saved picture in the gallery */
		imgButtonGallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Creates the folder if it is missing; an empty folder or a failed listing (null)
				// shows the toast instead.
				boolean fileFound = false;
				File f = new File(Environment.getExternalStorageDirectory()
						+ "/HEATVISION");

				if (!f.isDirectory()) {
					f.mkdir();
				}

				allFiles = f.list();

				if (allFiles != null && allFiles.length > 0) // if there are any files in this
											// directory
					fileFound = true;

				if (fileFound)
				{
					// The scan targets the first name File.list returned, and that list has no
					// guaranteed order.
					SCAN_PATH = Environment.getExternalStorageDirectory()
							.toString()
							+ "/HEATVISION/"
							+ allFiles[0];
					// Drops an unfinished earlier connection before this one replaces it.
					if (conn != null) {
						conn.disconnect();
					}
					conn = new MediaScannerConnection(getThis(), getThis());
					conn.connect();
				} else {
					Toast.makeText(getBaseContext(),
							"No pictures taken yet.", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		/** Listener of the button to take a picture */
		imgButtonCapture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPreview.takePicture();
			}
		});
	}

	/**
	 * Gives anonymous listeners the Activity, for use as a Context and as the scanner client.
	 */
	public HeatVision getThis() {
		return this;
	}

	public void takePicture() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * times defaults to 1 and is saved one higher on every launch, so the dialog appears on the
	 * third launch while "do" is "ask". show() does not block, so the code after it stores 4 at
	 * once. The Yes, No and cancel handlers then store 1, which starts the count again; Yes and
	 * Never also store "never", which ends the prompts.
	 */
	public void askReview() {
		mPrefs = getPreferences(MODE_PRIVATE);
		times = mPrefs.getInt("times", 1);
		doReview = mPrefs.getString("do", "ask");
		if (times == 3 && doReview.equalsIgnoreCase("ask")) {
			final Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Rate Heat Vision Camera?");
			builder.setMessage("Would you like to rate Heat Vision Camera and possibly give some feedback? "
					+ "\n\nYou help us create the best possible experience for our users by giving us constructive feedback.");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doReview = "never";
					times = 1;
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("times", times);
					editor.putString("do", doReview);
					editor.commit();
					String url = "market://details?id=daltadex.android.heatvision";
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri u = Uri.parse(url);
					i.setData(u);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getThis(), "Market application not found",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doReview = "ask";
					times = 1;
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("times", times);
					editor.putString("do", doReview);
					editor.commit();
				}
			});
			builder.setNegativeButton("Never", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doReview = "never";
					times = 1;
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("times", times);
					editor.putString("do", doReview);
					editor.commit();
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					times = 1;
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("times", times);
					editor.putString("do", doReview);
					editor.commit();
				}
			});
			builder.show();
		}
		times++;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("times", times);
		editor.putString("do", doReview);
		editor.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// Stops the camera through Preview before the Activity goes away; the tracker is stopped
		// after it.
		if (mPreview != null) {
			mPreview.stopCamera();
		}
		tracker.stop();
		super.onDestroy();
	}

	@Override
	public void onMediaScannerConnected() {
		conn.scanFile(SCAN_PATH, "image/*");

	}

	public void displayInterstitial() {
		// The load callback calls this; the isLoaded check keeps show from running on an ad that
		// is not ready.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// The finally block always disconnects and clears conn, even when no URI came back or
		// starting the viewer fails, so the next gallery click makes a fresh connection.
		try {
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
			}
		} finally {
			conn.disconnect();
			conn = null;
		}

	}
}
