/*
 * Shows one wallpaper category as a paged grid of six thumbnails. It has prev, next and refresh
 * buttons, and a tap on a cell opens the full image in AcvImage. Loading runs as a chain of
 * background tasks: SyncPagesDataTask fetches the page list for a group of 18 screens,
 * DownloadPage fetches the item list for a batch of 6 screens, and six DownloadThumbnailTask runs
 * each fill one grid slot from the disk cache or the server. The group, the batch and the offset
 * inside the batch are all derived from pageIndex, and the click handler chooses which task to
 * start from where the new index falls. Thumbnails reach the adapter through mImageData, and the
 * interrupt and pageChanging flags let a page change cut off work for the screen being left.
 */
package com.hd.desktop.mermaid.acv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.hd.desktop.mermaid.GlobalValue;
import com.hd.desktop.mermaid.MySharedPreferences;
import com.hd.desktop.mermaid.R;
import com.hd.desktop.mermaid.ServerUnit;
import com.hd.desktop.mermaid.Wall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AcvCategory extends AcvBase {

	static final float h2w = 0.75f;
	static final int NORMAL_SCREEN_WIDTH = 320;
	static final int GRID_MARGIN_LEFT = 3;
	/**
	 * Dialog ids handled by onCreateDialog.
	 */
	static final int SHOW_PROGRESS_DIALOG = 21;
	static final int SHOW_ALERT_DIALOG = 22;
	static final int SHOW_DOWNLOAD_PROGRESS = 23;
	static final int SHOW_UPDATE_DIALOG = 24;

	private AdView adView;
	MyAdapter mAdapter;
	DownloadThumbnailTask mDownloadTask;

	/**
	 * Item list for the current batch of six screens; the screen shown uses positions indexNum to
	 * indexNum + 5, so at most positions 0 to 35 are read.
	 */
	List<Wall> mData = new ArrayList<Wall>();
	/**
	 * One bitmap per grid cell of the current screen, indexed by cell position; a null slot
	 * renders as the waiting image.
	 */
	Bitmap[] mImageData = new Bitmap[6];

	GridView mGrid;
	ImageView mNext, mPrev, mRefresh;
	ProgressBar mProgress;
	ProgressDialog progressDialog;
	ServerUnit serverUnit;

	/**
	 * Computed in initData from the screen width and applied to each new cell in getView.
	 */
	int thumbWidth;
	int thumbHeight;
	int outletWidth;
	int outletHeight;

	String cateName = "";
	int mStopPos = 0;
	int pageStatus = 1;
	int retry = 0;
	/**
	 * Zero-based screen number across the category: pageIndex / 18 picks the page-list group,
	 * (pageIndex % 18) / 6 the entry in pageList, and pageIndex % 6 * 6 the first item of mData
	 * shown.
	 */
	int pageIndex = 0;
	int totalPage = 0;
	boolean syncing = false;
	int retryTimes = 0;
	/**
	 * Set by the click handler when the screen changes, so a running thumbnail task stops reading
	 * its cache file and does not store its bitmap; each new thumbnail task clears it when it
	 * starts.
	 */
	boolean interrupt = false;
	/**
	 * Set on a page change and cleared, together with mStopPos, by the first thumbnail task that
	 * runs afterwards.
	 */
	boolean pageChanging = false;
	boolean isOk = false;
	/**
	 * Gates paging: false until a batch has loaded, and false again while a new page-list group is
	 * synced.
	 */
	boolean clickable = false;
	boolean bitmapClear = true;
	int retryClear = 0;
	boolean thread1Running = false, thread2Running = false, thread3Running = false, thread4Running = false, thread5Running = false, thread6Running = false;
	/**
	 * Holds copies of the six field values, so writing an entry here does not change
	 * thread1Running and the rest; each thumbnail task sets its own entry while it runs.
	 */
	boolean[] threadRunning = { thread1Running, thread2Running, thread3Running, thread4Running, thread5Running,
			thread6Running };
	/**
	 * Created with the activity on the main thread, so messages sent from background tasks are
	 * handled there.
	 */
	MyHandler mHandler = new MyHandler();
	/**
	 * Data page names for the current group of 18 screens, replaced by each SyncPagesDataTask.
	 */
	List<String> pageList = new ArrayList<String>();
	boolean pageTheEnd = false;
	String cache_dir = "/sdcard/cache/";
	boolean adRequestSuccess = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.hiddenStatusbar();
		setContentView(R.layout.acv_sort_category);
		initData();
		initView();
		// Starts the load chain: the page list, then DownloadPage, then the six thumbnail tasks.
		new SyncPagesDataTask().execute();
	}

	private void initData() {

		cache_dir = "/sdcard/cache/" + "com.hd.desktop.mermaid" + "/";
		File fCache_dir = new File(cache_dir);
		if (!fCache_dir.exists()) {
			fCache_dir.mkdirs();
		}

		cateName = "";
		mAdapter = new MyAdapter();
		// The category is read from the application object and set as the title unchanged, then
		// spaces are encoded as %20 for server requests.
		GlobalValue value = (GlobalValue) getApplicationContext();
		CATEGORY_NAME = value.getCategoryName();
		cateName += CATEGORY_NAME;
		setTitle(cateName);
		cateName = cateName.replaceAll(" ", "%20");

		// Sizes scale from a 320-wide reference screen: on a 720-pixel screen the scale is 2.25,
		// which gives 360x270 thumbnails in a 360x315 frame.
		float scale = screenWidth / (float) NORMAL_SCREEN_WIDTH;
		thumbWidth = (int) (screenWidth / 2f);
		thumbHeight = (int) (120f * scale);
		outletWidth = thumbWidth;
		outletHeight = (int) (140f * scale);
	}

	private void initView() {
		mGrid = (GridView) findViewById(R.id.grid);
		mNext = (ImageView) findViewById(R.id.next);
		mPrev = (ImageView) findViewById(R.id.prev);
		mRefresh = (ImageView) findViewById(R.id.main_refresh);
		adLayout = (LinearLayout) findViewById(R.id.show);
		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottom);
		ViewGroup.LayoutParams bottomParams = bottomLayout.getLayoutParams();

		Drawable titleBarDrawable = this.getResources().getDrawable(R.drawable.titlebar);
		// The bottom bar keeps the titlebar drawable's aspect ratio at full screen width: a 480x60
		// drawable on a 720 screen gives rate 1.5 and height 90.
		float rate = (float) screenWidth / (float) titleBarDrawable.getIntrinsicWidth();
		bottomParams.height = Math.round(titleBarDrawable.getIntrinsicHeight() * rate);
		bottomLayout.setLayoutParams(bottomParams);

		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mOnItemClickListener);
		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);

		// At start pageIndex and totalPage are 0, so both buttons are hidden and disabled until
		// data arrives.
		updateView();

	}

	/**
	 * Maps a tapped cell to its item in the current batch by adding indexNum, then opens AcvImage
	 * with that item's big image URL; cells past the end of mData are ignored.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (mData != null) {
				int dataSize = mData.size();
				if (mData != null && dataSize > 0 && dataSize > indexNum + position) {
					Wall wall = mData.get(indexNum + position);
					String imgURL = wall.big;
					if (imgURL != null) {
						Intent intent = new Intent();
						intent.setClass(AcvCategory.this, AcvImage.class);
						intent.putExtra("bigURL", imgURL);
						startActivity(intent);
					}
				}
			}
		}
	};

	private void updateView() {
		// is there are more pages or not?
		retry = 0;
		if (pageIndex == 0) {
			mPrev.setVisibility(View.GONE);
		} else {
			mPrev.setVisibility(View.VISIBLE);
		}
		// With totalPage 7, next is hidden from pageIndex 6 onward.
		if (pageIndex >= totalPage - 1) {
			mNext.setVisibility(View.GONE);
		} else {
			mNext.setVisibility(View.VISIBLE);
		}

		if (clickable == true) {
			mPrev.setClickable(true);
			mNext.setClickable(true);
		} else {
			mPrev.setClickable(false);
			mNext.setClickable(false);
		}
	}

	/**
	 * Loads the thumbnail for one grid slot. The execute argument is the slot number from 1 to 6.
	 * The bitmap is stored in mImageData on the worker thread, and publishProgress makes the grid
	 * redraw on the UI thread.
	 */
	class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean> {

		int curPos = 0;
		int threadID = 0;

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			// Runs on the UI thread after each stored bitmap, so the adapter re-reads mImageData.
			mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			threadRunning[threadID] = false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Slot numbers 1 to 6 become indexes 0 to 5, used both in threadRunning and in
			// mImageData.
			threadID = params[0] - 1;
			threadRunning[threadID] = true;
			int beginPos = params[0] - 1;
			interrupt = false;
			if (mData == null || beginPos > 5) {
				return true;
			}
			if (pageChanging) {
				pageChanging = false;
				mStopPos = 0;
			}
			// Offset of the current screen inside the batch, also read by the adapter and the
			// click listener: pageIndex 8 gives 8 % 6 * 6 = 12, so slot 3 loads item 14.
			indexNum = pageIndex % 6 * 6;
			Bitmap bitmap;
			// each task loads exactly one thumbnail slot
			for (int i = beginPos; i < beginPos + 1; i = i + 6) {

				bitmap = null;

				int dataPos = indexNum + i;

				if (interrupt) {
					break;
				}

				if (dataPos < mData.size()) {

					Wall wall = mData.get(dataPos);

					String bigURL = wall.big;
					// The cache key is the URL's last path segment cut at its last .jpg, so a URL
					// ending in sea.jpg is cached as sea_thumb.dat.
					int start = bigURL.lastIndexOf("/");
					String name = bigURL;
					if (start != -1) {
						name = bigURL.substring(start + 1);
					}
					String fileName = name + ".jpg";
					int endPos = name.lastIndexOf(".jpg");
					if (endPos != -1) {
						name = name.substring(0, endPos);
					}
					if (name != null) {

						try {
							// A cached file is read from disk; otherwise download fetches the
							// thumbnail and writes it to the cache.
							if (checkFileExist(name)) {
								
								bitmap = getImageLocal(fileName, name);
							} else {
								bitmap = download(fileName, name, cateName, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						mStopPos = i + 1;

						// A failed load shows the error thumbnail instead of leaving the cell
						// waiting.
						if (bitmap == null) {
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.error_thumb);
						}

						// If the page changed during the load, the result is dropped so it does
						// not land in the new screen's slots.
						if (!interrupt) {
							curPos = i;
							mImageData[curPos] = bitmap;
							publishProgress(bitmap);
						}
					}
				}
			}

			return true;
		}

	}

	/**
	 * Fetches the item list for the batch of six screens that contains pageIndex, then starts the
	 * thumbnail tasks and enables paging; on failure it shows a toast and the refresh button.
	 */
	class DownloadPage extends AsyncTask<Integer, Integer, Boolean> {

		boolean theLastPage = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mAdapter.notifyDataSetChanged();
				// The six tasks fill slots 1 to 6 of the screen that pageIndex points at.
				new DownloadThumbnailTask().execute(1);
				new DownloadThumbnailTask().execute(2);
				new DownloadThumbnailTask().execute(3);
				new DownloadThumbnailTask().execute(4);
				new DownloadThumbnailTask().execute(5);
				new DownloadThumbnailTask().execute(6);
				clickable = true;
				updateView();
			} else {
				Toast.makeText(AcvCategory.this, "Loading data failed." + "Please check the network is enable.",Toast.LENGTH_LONG).show();
				mRefresh.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Batch index within the group: pageIndex 8 gives (8 % 18) / 6 = 1, the second entry
			// of pageList.
			int i = (pageIndex % 18) / 6;
			if (pageList != null && pageList.size() > 0) {
				if (pageList.size() > i) {
					String page = pageList.get(i);
					// Slots that tasks of the screen left behind filled from the old data are
					// cleared, so none points past the end of the new data.
					Arrays.fill(mImageData, null);
					mData = getPageData(AcvCategory.this, page);
					if (mData != null && mData.size() > 0) {
						return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The ad view, when present, is paused and resumed with the activity and destroyed in
		// onDestroy.
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * The adapter's cell count is this array's length, so the grid lays out six cells even on a
	 * short last screen.
	 */
	private int getSize() {
		return (mImageData != null ? mImageData.length : 0);
	}

	/**
	 * Returns null for an out-of-range position as well as for a slot that has not loaded yet.
	 */
	private Bitmap getBitmap(int pos) {
		return (mImageData != null && pos >= 0 && pos < mImageData.length ? mImageData[pos] : null);
	}

	/**
	 * Carries work from background threads to the UI thread: MSG_UPDATEVIEW refreshes the buttons,
	 * and MSG_SHOWTOAST shows the string stored under the key text.
	 */
	class MyHandler extends Handler {
		static final int MSG_UPDATEVIEW = 1;
		static final int MSG_SHOWAD = 2;
		static final int MSG_SHOWTOAST = 3;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATEVIEW:
				updateView();
				break;

			case MSG_SHOWTOAST:
				Bundle data = msg.getData();
				if (data != null) {
					String txt = data.getString("text");
					Toast.makeText(AcvCategory.this, txt, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		void msg_updateView() {
			sendEmptyMessage(MSG_UPDATEVIEW);
		}

		void msg_showAd() {
			// The delay is 500 to 3499 ms, because Math.random() * 3000 truncates to 0 to 2999.
			sendEmptyMessageDelayed(MSG_SHOWAD, (int) (Math.random() * 3000) + 500);
		}

		void msg_showToast(String txt) {
			Message msg = new Message();
			msg.what = MSG_SHOWTOAST;
			Bundle data = new Bundle();
			data.putString("text", txt);
			msg.setData(data);
			sendMessage(msg);
		}
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.next:
				// Only updateView hiding this button stops paging past the last screen.
				if (clickable == true) {
					// Bitmaps of the screen being left are recycled and their slots cleared before
					// the adapter redraws, so no cell draws a recycled bitmap.
					for (int i = 0; i < mImageData.length; i++) {
						if (mImageData[i] != null) {
							mImageData[i].recycle();
							mImageData[i] = null;
						}
					}

					mAdapter.notifyDataSetChanged();
					pageIndex++;
					if (adRequestSuccess) {
						mHandler.msg_showAd();
					}
					updateView();
					// Running thumbnail tasks for the old screen stop reading and discard their
					// result.
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
					// The boundary crossed picks the load: pageIndex 18 starts a new page-list
					// group, 6 or 12 a new batch from the same list, and any other value only
					// reloads thumbnails from the current mData.
					if (pageIndex % 18 == 0) {
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute();
					} else if (pageIndex % 6 == 0) {
						new DownloadPage().execute();
					} else {
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
						new DownloadThumbnailTask().execute(4);
						new DownloadThumbnailTask().execute(5);
						new DownloadThumbnailTask().execute(6);
					}
				}

				break;
			case R.id.prev:
				if (clickable == true && pageIndex != 0) {
					// Unlike next, the old bitmaps are only dropped here, not recycled.
					for (int i = 0; i < mImageData.length; i++) {
						mImageData[i] = null;
					}
					mAdapter.notifyDataSetChanged();
					pageIndex--;
					if (adRequestSuccess) {
						mHandler.msg_showAd();
					}
					updateView();
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
					// Moving back from 18 to 17 enters the previous group: the sync fetches group
					// 17 / 18 = 0, and DownloadPage then picks its last batch, (17 % 18) / 6 = 2.
					if (pageIndex % 18 == 17) {
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute();
					} else if (pageIndex % 6 == 5) {
						new DownloadPage().execute();
					} else {
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
						new DownloadThumbnailTask().execute(4);
						new DownloadThumbnailTask().execute(5);
						new DownloadThumbnailTask().execute(6);
					}
				}
				break;
			case R.id.main_refresh:

				// Resyncs the page list for the current pageIndex, which chains into DownloadPage
				// and the thumbnails.
				interrupt = true;
				mStopPos = 0;
				pageChanging = true;
				updateView();
				new SyncPagesDataTask().execute();
				mRefresh.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Serves the cells of the current screen from mImageData and labels each loaded cell from its
	 * item's big URL.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int position) {
			return getBitmap(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New cells get the thumbnail and frame sizes from initData; reused cells keep them
			// and come with their holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(AcvCategory.this).inflate(R.layout.adp_sort_category, null);
				viewHolder = new ViewHolder();
				viewHolder.mImage = (ImageView) convertView.findViewById(R.id.thumb_img);
				viewHolder.mText = (TextView) convertView.findViewById(R.id.thumb_title);
				viewHolder.mThumbOutlet = (ImageView) convertView.findViewById(R.id.thumb_outLet);
				ViewGroup.LayoutParams outletParams = viewHolder.mThumbOutlet.getLayoutParams();
				outletParams.width = outletWidth;
				outletParams.height = outletHeight;
				viewHolder.mThumbOutlet.setLayoutParams(outletParams);

				ViewGroup.LayoutParams thumbParams = viewHolder.mImage.getLayoutParams();
				thumbParams.width = thumbWidth;
				thumbParams.height = thumbHeight;
				viewHolder.mImage.setLayoutParams(thumbParams);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (viewHolder != null) {
				Bitmap bmp = getBitmap(position);
				if (bmp != null) {
					viewHolder.mImage.setImageBitmap(bmp);

					// Cell position plus indexNum gives the item in the batch, the same item the
					// thumbnail task used for this slot.
					Wall wall = mData.get(indexNum + position);
					if (wall != null && wall.big != null) {
						String bigURL = wall.big;

						// The label is the URL's last segment, cut before -1280x800 with hyphens
						// turned to spaces, so sea-shell-1280x800.jpg shows as sea shell; without
						// that suffix the whole file name is shown.
						int start1 = bigURL.lastIndexOf("/");
						if (start1 != -1) {
							bigURL = bigURL.substring(start1 + 1);
						}
						int endPos1 = bigURL.lastIndexOf("-1280x800");
						if (endPos1 != -1) {
							bigURL = bigURL.substring(0, endPos1);
							bigURL = bigURL.replace("-", " ");
						}

						viewHolder.mText.setText(bigURL);
					}

				} else {
					viewHolder.mImage.setImageResource(R.drawable.wait);
					viewHolder.mText.setText(R.string.loading);
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView mImage;
			TextView mText;
			ImageView mThumbOutlet;
		}
	}

	/**
	 * Only the file's presence is checked; an empty file is handled in getImageLocal.
	 */
	boolean checkFileExist(String name) {
		String fileName = cache_dir + name + "_thumb.dat";
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Reads the cached thumbnail into memory in 1 KB chunks and decodes it, stopping early once
	 * interrupt is set. Any exception gives null, which the caller turns into the error thumbnail.
	 */
	Bitmap getImageLocal(String url, String name) {
		Bitmap bitmap = null;
		try {
			String fileName = cache_dir + name + "_thumb.dat";
			File file = new File(fileName);
			FileInputStream is = new FileInputStream(file);
			byte[] b = new byte[1024];
			int data_size = (int) file.length();
			if (data_size > 0) {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				while (true) {
					int bytesRead = is.read(b);
					if (bytesRead != -1 && !interrupt) {
						outStream.write(b, 0, bytesRead);
					} else {
						break;
					}
				}
				byte[] data = outStream.toByteArray();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];

				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				outStream.close();
			} else {
				// An empty cache file is treated as missing and fetched again.
				bitmap = download(url, name, cateName, 0);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Fetches a thumbnail from the main server stored in preferences, writes the bytes to the
	 * cache file and decodes them from memory. Called with times 0, it makes at most four attempts
	 * and returns null if all of them fail.
	 */
	Bitmap download(String url, String name, String categoryName, int times) {

		// retry the download up to 3 times
		try {
			// .jpeg names are requested as .jpg.
			url = url.replace(".jpeg", ".jpg");
			MySharedPreferences mySharePre = new MySharedPreferences(AcvCategory.this);
			String mainServer = mySharePre.getMainServer();

			byte[] data = mTConnect(AcvCategory.this, mainServer, url, categoryName);

			if (null != data) {
				String fileName = cache_dir + name + "_thumb.dat";
				File file = new File(fileName);
				// A failed cache write is only logged; the decoded bitmap is still returned.
				try {
					if (!file.exists()) {
						file.createNewFile();
					}
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(data, 0, data.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		} catch (Exception e) {
		}

		// Reached when the server returned no data or an exception was thrown; times 0 to 2
		// recurse, and 3 gives up.
		if (times < 3) {
			return download(url, name, categoryName, ++times);
		}
		return null;
	}

	/**
	 * Fetches the page list for the group of 18 screens that contains pageIndex under a progress
	 * dialog, then works out totalPage and starts DownloadPage. A failed fetch is retried up to
	 * five times, and each retry shows its own dialog.
	 */
	class SyncPagesDataTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(AcvCategory.this, "Loading", "Please wait...");
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result) {
				if (totalNums != null) {
					try {
						PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						int cur_version = packageInfo.versionCode;
					} catch (Exception e) {
						e.printStackTrace();
					}
					retryTimes = 0;

					int mTotalNums = Integer.parseInt(totalNums);

					// totalPage rounds up to whole screens of six: 40 items give 40 / 6 = 6 with a
					// remainder, so 7 screens.
					if (mTotalNums % 6 == 0) {
						totalPage = mTotalNums / 6;
					} else {
						totalPage = mTotalNums / 6 + 1;
					}
					new DownloadPage().execute();
				}
			} else {
				if (retryTimes < 5) {
					retryTimes++;
					new SyncPagesDataTask().execute();
				} else {
					// The counter is reset so that a later refresh gets five retries again.
					retryTimes = 0;
				}
			}
			syncing = false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean bRet = false;
			syncing = true;
			// Group number: screens 0 to 17 ask for page 0, and screens 18 to 35 ask for page 1.
			int nPage = (pageIndex) / 18;
			String page = Integer.toString(nPage);
			MySharedPreferences mySharePre = new MySharedPreferences(AcvCategory.this);
			String mainServer = mySharePre.getMainServer();
			pageList = getAllPages(AcvCategory.this, mainServer, cateName + "/", page, "AcvCategory");
			// Only a null list counts as failure; an empty list passes here and fails later in
			// DownloadPage.
			if (pageList != null) {
				bRet = true;
			}
			return bRet;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SHOW_PROGRESS_DIALOG: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle("Loading");
			progress.setMessage("Please Wait");
			dialog = progress;
			break;
		}
		case SHOW_ALERT_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage("Do you want to exit " + getString(R.string.app_name) + "?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
			
		case SHOW_DOWNLOAD_PROGRESS: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle("Loading");
			progress.setMessage("Please Wait");
			dialog = progress;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
}
