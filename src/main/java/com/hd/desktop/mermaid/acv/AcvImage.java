/*
 * Shows one full-size picture whose name comes from the launching intent, with a background task
 * that loads it from a cache file or downloads it and a main-thread step that sizes an ImageView
 * around it. Downloaded bytes are written to the cache folder as "<name>_b.dat", so a later open
 * decodes that file instead of fetching again. Buttons zoom in half-screen-width steps, set the
 * bitmap as wallpaper, or save it as JPEG into a folder chosen in DirectoryPicker and then have
 * the media scanner index it. The static flags stopDownload and progress are shared by the
 * download thread, the progress poller and the back key, while clickable keeps the buttons idle
 * until a bitmap is shown.
 */
package com.hd.desktop.mermaid.acv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.desktop.mermaid.DirectoryPicker;
import com.hd.desktop.mermaid.MySharedPreferences;
import com.hd.desktop.mermaid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AcvImage extends AcvBase {
	String h;
	String w;
	String id;
	WebView mWebView;

	ProgressBar mProgressBar;
	TextView mProgressTxt;
	ImageView mImage;
	String bigURL = null;
	String mPath = null;
	ImageView mWallpaper;
	ImageView mSave;
	ImageView mZoomIn;
	ImageView mZoomOut;
	ImageView mRefresh;
	/**
	 * Zoom step, kept within 0 to 8 by zoomIn and zoomOut; the displayed width is screenWidth
	 * times (1 + 0.5 × zoomLevel).
	 */
	int zoomLevel = 0;
	float screenWidth;
	float screenHeight;
	/**
	 * Height divided by width of the loaded bitmap; it stays 0 until DownloadTask finishes, which
	 * is one reason the zoom buttons wait for clickable.
	 */
	float h2w = 0;
	Bitmap mBitmap = null;
	boolean clickable = false;
	String type = null;

	static final int SHOW_PROGRESS_DIALOG = 51;
	static final int SHOW_ALERT_DIALOG = 52;

	/**
	 * Static, so these values are shared by every instance of the activity; stopDownload is
	 * cleared at the start of each DownloadTask and set by the back key or a failed load.
	 */
	static boolean isOk = false;
	static int retry = 0;
	static int progress = 0;
	static boolean stopDownload = false;

	MyAcvHandler myAcvHandler = new MyAcvHandler();

	String app_local = "/sdcard/cache/";

	// =======================================================[onCreate]
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acv_image);
		initData();
		initView();
		initOtherAD(this);
		new DownloadTask().execute("");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	void initData() {
		// Replaces the field's default; cache files inside this folder are named "<id>_b.dat".
		app_local = "/sdcard/cache/com.hd.desktop.mermaid/";

		Intent intent = getIntent();
		if (intent != null) {
			bigURL = intent.getStringExtra("bigURL");
			// mPath keeps the full extra, while bigURL is cut down below to a bare name used for
			// cache lookups and downloads.
			mPath = bigURL;
		}

		if (bigURL != null) {
			int start = bigURL.lastIndexOf("/");
			if (start != -1) {
				bigURL = bigURL.substring(start + 1);
			}
			// strip the "-.jpg" suffix
			int end = bigURL.lastIndexOf("-.jpg");
			if (end != -1)
				bigURL = bigURL.substring(0, end);
		}

		// The screen width in pixels is the base for every image width computed in the zoom code.
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
	}

	void initView() {
		mmAdLayout = (RelativeLayout) findViewById(R.id.mmAdLayout);
		imAdLayout = (RelativeLayout) findViewById(R.id.imAdLayout);
		amazonAdLayout = (RelativeLayout) findViewById(R.id.amazonAdLayout);
		facebookAdLayout = (RelativeLayout) findViewById(R.id.facebookAdLayout);
		adLayout = (LinearLayout) findViewById(R.id.show);

		mImage = (ImageView) findViewById(R.id.image);
		mProgressBar = (ProgressBar) findViewById(R.id.myprogress);
		mProgressTxt = (TextView) findViewById(R.id.myprogress_txt);
		mWallpaper = (ImageView) findViewById(R.id.image_wallpaper);
		mWallpaper.setOnClickListener(mOnClickListener);
		mSave = (ImageView) findViewById(R.id.image_save);
		mSave.setOnClickListener(mOnClickListener);
		mZoomIn = (ImageView) findViewById(R.id.image_zoomin);
		mZoomIn.setOnClickListener(mOnClickListener);
		mZoomOut = (ImageView) findViewById(R.id.image_zoomout);
		mZoomOut.setOnClickListener(mOnClickListener);
		mRefresh = (ImageView) findViewById(R.id.image_refresh);
		mRefresh.setOnClickListener(mOnClickListener);
	}

	/**
	 * Steps up only from levels 0 to 7; going from 2 to 3 gives a = 2.5, so the width is 2.5 ×
	 * screenWidth and the height is that width × h2w.
	 */
	private void zoomIn() {
		if (zoomLevel >= 8 || zoomLevel < 0)
			return;
		zoomLevel++;
		float a = (float) (1.0 + 0.5 * zoomLevel);
		ViewGroup.LayoutParams lp = mImage.getLayoutParams();
		lp.width = (int) (screenWidth * a);
		lp.height = (int) (screenWidth * h2w * a);
		mImage.setLayoutParams(lp);
	}

	/**
	 * Steps down only from levels 1 to 8; at level 0 the image already has the width of the screen
	 * and nothing changes.
	 */
	private void zoomOut() {
		if (zoomLevel > 8 || zoomLevel <= 0)
			return;
		zoomLevel--;
		float a = (float) (1.0 + 0.5 * zoomLevel);
		ViewGroup.LayoutParams lp = mImage.getLayoutParams();
		lp.width = (int) (screenWidth * a);
		lp.height = (int) (screenWidth * h2w * a);
		mImage.setLayoutParams(lp);
	}

	String syncRemoteData(String link) {
		String path = null;
		return path;
	}

	// load big pic from the local cache, or download it if the cached file is too small
	void getImageLocal(String id) {
		int start = id.lastIndexOf("/");
		if (start != -1) {
			id = id.substring(start + 1);
		}

		String path = app_local + id + "_b.dat";
		File file = new File(path);
		int fileSize = (int) file.length();
		// Because File.length() is 0 for a missing file, a file that is absent or holds 400 bytes
		// or fewer is fetched again, starting at retry 0.
		if (fileSize > 400) {
			mBitmap = BitmapFactory.decodeFile(path);
		} else {
			downloadImage(id, 0);
		}
	}

	// check if pic is downloaded
	boolean checkFileExist(String id) {

		// Uses the same last-segment name and "_b.dat" naming as getImageLocal, so both check the
		// same cache file.
		int start = id.lastIndexOf("/");
		if (start != -1) {
			id = id.substring(start + 1);
		}

		String path = app_local + id + "_b.dat";
		File file = new File(path);
		return file.exists();
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Zoom, wallpaper and save wait for clickable, which DownloadTask sets only after a
			// bitmap is on screen; refresh does not check it, because the refresh button is made
			// visible only after a failed load.
			switch (v.getId()) {
			case R.id.image_zoomin:
				if (clickable)
					zoomIn();
				break;
			case R.id.image_zoomout:
				if (clickable)
					zoomOut();
				break;
			case R.id.image_wallpaper:
				if (clickable && mBitmap != null) {
					try {
						// Context.setWallpaper may throw IOException; the failure is only logged,
						// and the "done" toast is skipped.
						setWallpaper(mBitmap);
						Toast.makeText(AcvImage.this, "Set Wallpaper Done!",
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.image_save:
				if (clickable) {
					Intent i = new Intent(AcvImage.this, DirectoryPicker.class);
					i.putExtra(DirectoryPicker.FILE_NAME, "aaa");
					startActivityForResult(i, 1);
				}
				break;
			case R.id.image_refresh:
				if (mPath != null) {
					// Runs the whole cache-or-download load again and hides the button so it
					// cannot be pressed twice while that load runs.
					new DownloadTask().execute();
					mRefresh.setVisibility(View.GONE);
				}
				break;
			}

		}
	};

	/**
	 * Requests "<id>.jpg" from the main server stored in MySharedPreferences, saves the bytes as
	 * "<id>_b.dat" and decodes them into mBitmap; with retry starting at 0, at most four attempts
	 * are made (retry 0, 1, 2, 3).
	 */
	private void downloadImage(String id, int retry) {
		String name = id;
		try {
			contentLength = 0;
			id = id + ".jpg";
			MySharedPreferences mySharedPreferences = new MySharedPreferences(
					this);
			String mainServer = mySharedPreferences.getMainServer();

			byte[] data = mIConnect(this, mainServer, id, type);

			if (data != null) {
				String path = null;
				try {
					path = app_local + name + "_b.dat";
					File file = new File(path);
					if (!file.exists()) {
						file.createNewFile();
					}
					// A failure to write the cache file is only logged; the bitmap is still
					// decoded from the bytes in memory.
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Gives the decoder a 16 KB scratch buffer to use while decoding.
				options.inTempStorage = new byte[16 * 1024];
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// if there is error on downloading try again
		if (mBitmap == null && retry < 3 && !stopDownload) {
			downloadImage(name, retry + 1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Setting the flag ends the read loop in is2dataImage, prevents further retries and
			// lets the progress poller stop.
			stopDownload = true;
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 matches the DirectoryPicker launch in the save button handler; the
		// picker's M_DIR value is joined to the file name with no separator added.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			final String dir = data.getStringExtra("M_DIR");
			try {
				if (mPath != null) {
					int start = mPath.lastIndexOf("/");
					if (start != -1) {
						// mPath is overwritten with its last segment, so later saves and refresh
						// checks see only the short name.
						mPath = mPath.substring(start + 1);
					}
					String path = dir + mPath + ".jpg";

					File imageFile = new File(path);

					FileOutputStream outFile = new FileOutputStream(imageFile);

					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								outFile);
						// Connecting is asynchronous; the scan itself starts in
						// onMediaScannerConnected.
						new SingleMediaScanner(this, imageFile);
						Toast.makeText(this, "Save Picture Done",
								Toast.LENGTH_LONG).show();
					}

					outFile.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	class SyncData extends AsyncTask<String, Bitmap, Boolean> {
		@Override
		protected void onPreExecute() {
			showDialog(SHOW_PROGRESS_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				dismissDialog(SHOW_PROGRESS_DIALOG);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result) {
				new DownloadTask().execute();
				clickable = true;
			} else {
				Toast.makeText(AcvImage.this, "Download failed,try again.",
						Toast.LENGTH_LONG).show();
				mRefresh.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(String... paras) {
			clickable = false;
			mPath = syncRemoteData(bigURL);
			return mPath != null;
		}
	}

	class DownloadTask extends AsyncTask<String, Bitmap, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressBar.setVisibility(View.GONE);
			if (result) {
				mImage.setImageBitmap(mBitmap);

				// Example: a 1200×800 bitmap gives h2w = 0.667; at the starting zoomLevel 2, a =
				// 2.0, so on a 720-pixel-wide screen the view is 1440 × 960.
				h2w = (float) mBitmap.getHeight() / mBitmap.getWidth();
				zoomLevel = 2;
				float a = (float) (1.0 + 0.5 * zoomLevel);
				ViewGroup.LayoutParams lp = mImage.getLayoutParams();
				lp.width = (int) (screenWidth * a);
				lp.height = (int) (screenWidth * h2w * a);
				mImage.setLayoutParams(lp);
				clickable = true;
			} else {
				Toast.makeText(AcvImage.this, "Download failed,try again.",
						Toast.LENGTH_LONG).show();
				// Marks the load as stopped so the progress poller ends, and shows refresh so the
				// user can try again.
				stopDownload = true;
				mRefresh.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(String... paras) {
			// Clearing the flag lets a refresh run even after a back press or an earlier failure
			// set it.
			stopDownload = false;
			clickable = false;
			if (checkFileExist(bigURL)) {
				getImageLocal(bigURL);
			} else {
				downloadImage(bigURL, 0);
			}
			if (mBitmap != null) {
				int initWidth = mBitmap.getWidth();
				int initHeight = mBitmap.getHeight();
				// mBitmap is replaced by a bitmap created from its full area, from 0,0 to its own
				// width and height.
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, initWidth,
						initHeight);
				return true;
			} else
				return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SHOW_PROGRESS_DIALOG:
			ProgressDialog mProgressDialog = new ProgressDialog(this);
			dialog = mProgressDialog;
			mProgressDialog.setTitle("Loading");
			mProgressDialog.setMessage("Please Wait");
			mProgressDialog.show();
			break;
		case SHOW_ALERT_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(
							"Do you want to exit " + getString(R.string.app_name) + "?")
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Ends the whole process instead of just finishing this
									// activity.
									System.exit(0);
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Reads the stream in 1 KB chunks into an array of exactly lenght bytes while updating
	 * progress as a percentage, for example 51200 of 204800 bytes gives 25. It returns null for a
	 * null stream, a lenght of 0 or less, a stop before the end of the stream, or any exception,
	 * including a stream longer than lenght.
	 */
	byte[] is2dataImage(InputStream is, int lenght) {
		byte[] data = null;
		if (is != null && lenght > 0) {
			try {
				int offset = 0;
				byte[] temp = new byte[1024];
				data = new byte[lenght];
				int len;
				// Starts at 0 for each read, so the poller runs again after an earlier download
				// reached 100.
				progress = 0;
				// The poller starts before the first read, so the text shows values from 0 upward.
				myAcvHandler.showDownloadProgress();
				while ((len = is.read(temp)) != -1 && !stopDownload) {
					System.arraycopy(temp, 0, data, offset, len);
					offset += len;
					float p = (float) offset / lenght;
					progress = (int) (p * 100);
				}
				is.close();
				// download was stopped before the end of the stream
				if (len != -1)
					data = null;
			} catch (Exception e) {
				data = null;
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there and can update
	 * mProgressTxt while the download runs on the background thread.
	 */
	class MyAcvHandler extends Handler {
		static final int SHOW_DOWNLOAD_PROGRESS = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DOWNLOAD_PROGRESS:
				// Posts itself again every 200 ms until progress reaches 100 or the download
				// stops; the final value is still written to the text.
				if (progress < 100 && !stopDownload) {
					sendEmptyMessageDelayed(SHOW_DOWNLOAD_PROGRESS, 200);
				}
				mProgressTxt.setText("" + progress);
				break;
			}
			super.handleMessage(msg);
		}

		public void showDownloadProgress() {
			sendEmptyMessage(MyAcvHandler.SHOW_DOWNLOAD_PROGRESS);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the bitmap's pixel memory when the activity goes away; the field is cleared so
		// nothing uses the recycled bitmap.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
		System.gc();
	}

	/**
	 * Connects as soon as it is constructed, scans the one file once connected, and disconnects
	 * when that scan completes.
	 */
	class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}
	}
}
