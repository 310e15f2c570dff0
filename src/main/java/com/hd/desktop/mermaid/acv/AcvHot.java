/*
 * Shows a paged grid of wallpaper thumbnails, six per screen, with previous, next and refresh
 * controls, and opens a tapped wallpaper in AcvImage. SyncPagesDataTask fetches the page names for
 * a group of 18 screens. DownloadPage then loads one page's wall entries into mData, and six
 * DownloadThumbnailTask instances each fill one slot of mImageData, which MyAdapter renders.
 * pageIndex drives every step: pageIndex / 18 picks the group, pageIndex % 18 / 6 the name in
 * pageList, and pageIndex % 6 * 6 the offset into mData. Thumbnails are cached as files under
 * cache_dir, and the flags interrupt, pageChanging, clickable and syncing are shared between the
 * UI thread and the background tasks.
 */
package com.hd.desktop.mermaid.acv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.hd.desktop.mermaid.MyDatas;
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

public class AcvHot extends AcvBase {
	/**
	 * Wall entries of the loaded page; each screen of that page reads six of them starting at
	 * pageIndex % 6 * 6.
	 */
	List<Wall> mData = new ArrayList<Wall>();
	GridView mGrid;
	ImageView mNext;
	ImageView mPrev;
	ImageView mRefresh;
	MyAdapter mAdapter;
	ProgressBar mProgress;
	DownloadThumbnailTask mDownloadTask;
	/**
	 * One decoded thumbnail per grid cell of the current screen; null slots show the wait image,
	 * and the array length fixes the grid at six cells.
	 */
	Bitmap[] mImageData = new Bitmap[6];
	static final float h2w = (float) 3 / 4;
	String cateName = "";
	int mStopPos = 0;
	int pageStatus = 1;
	int retry = 0;
	/**
	 * Zero-based screen number across the whole catalogue; each prev or next click moves it by
	 * one.
	 */
	int pageIndex = 0;
	/**
	 * Number of six-wallpaper screens, computed from totalNums after a sync; it stays 0 until the
	 * first successful sync, which keeps the next button hidden.
	 */
	int totalPage = 0;
	boolean syncing = false;
	int retryTimes = 0;
	/**
	 * Set by clicks so that running thumbnail work stops storing into mImageData; each new
	 * DownloadThumbnailTask clears it when it starts.
	 */
	boolean interrupt = false;
	boolean pageChanging = false;
	boolean isOk = false;
	/**
	 * True only after a page's data has loaded; gates the prev and next handlers and the buttons'
	 * clickable state.
	 */
	boolean clickable = false;
	boolean bitmapClear = true;
	int retryClear = 0;
	boolean thread1Running, thread2Running, thread3Running, thread4Running,
			thread5Running, thread6Running;
	/**
	 * Indexed by threadID from 0 to 5; each thumbnail task sets its entry while running and clears
	 * it in onPostExecute. The array holds copies of the six boolean fields' values, not links to
	 * them.
	 */
	boolean[] threadRunning = { thread1Running, thread2Running, thread3Running,
			thread4Running, thread5Running, thread6Running };
	/**
	 * Page names returned by getAllPages for the current group of 18 screens; DownloadPage reads
	 * the entry at pageIndex % 18 / 6.
	 */
	List<String> pageList = new ArrayList<String>();
	boolean pageTheEnd = false;
	ProgressDialog progressDialog;
	ServerUnit serverUnit;

	/**
	 * Replaced with an app-specific subdirectory in initData before any file is read.
	 */
	String cache_dir = "/sdcard/cache/";
	int thumbWidth;
	int thumbHeight;
	int outletWidth;
	int outletHeight;
	final static int NORMAL_SCREEN_WIDTH = 320;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	final static int SHOW_ALERT_DIALOG = 0x20;
	final static int SHOW_PROGRESS_DIALOG = 0x1f;
	final static int SHOW_DOWNLOAD_PROGRESS = 0x21;
	final static int SHOW_UPDATE_DIALOG = 0x22;
	final static int GRID_MARGIN_LEFT = 3;

	/**
	 * initData must run first because it creates the adapter and the sizes used by initView and
	 * getView; the first sync starts with a retry count of 0 only after the views exist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acv_sort_category);
		initData();
		initView();
		initOtherAD(this);
		new SyncPagesDataTask().execute(0);
	}

	void initData() {
		cache_dir = "/sdcard/cache/com.hd.desktop.mermaid/";
		// Creating the directory up front lets download write cache files without checking for it.
		File cacheDir = new File(cache_dir);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		cateName = "All_view";
		mAdapter = new MyAdapter();
		// Sizes scale against a 320-pixel reference width; for a 480-pixel screen rate is 1.5,
		// giving 240x180 thumbnails inside 240x210 outlets.
		float rate = screenWidth / (float) NORMAL_SCREEN_WIDTH;
		thumbWidth = (int) (screenWidth / 2.0F);
		thumbHeight = (int) (120.0F * rate);
		outletWidth = thumbWidth;
		outletHeight = (int) (140.0F * rate);
	}

	private void initView() {
		mGrid = (GridView) findViewById(R.id.grid);
		mNext = (ImageView) findViewById(R.id.next);
		mPrev = (ImageView) findViewById(R.id.prev);
		mRefresh = (ImageView) findViewById(R.id.main_refresh);
		mmAdLayout = (RelativeLayout) findViewById(R.id.mmAdLayout);
		imAdLayout = (RelativeLayout) findViewById(R.id.imAdLayout);
		amazonAdLayout = (RelativeLayout) findViewById(R.id.amazonAdLayout);
		facebookAdLayout = (RelativeLayout) findViewById(R.id.facebookAdLayout);
		adLayout = (LinearLayout) findViewById(R.id.show);
		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottom);
		ViewGroup.LayoutParams layoutParams = bottomLayout
				.getLayoutParams();
		Drawable btmDrawable = getResources()
				.getDrawable(R.drawable.titlebar);
		// Scale the bottom bar height to keep the title bar image's aspect ratio
		layoutParams.height = Math
				.round(btmDrawable.getIntrinsicHeight()
						* ((float) screenWidth / btmDrawable
								.getIntrinsicWidth()));
		bottomLayout.setLayoutParams(layoutParams);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mOnItemClickListener);
		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);
		// At this point pageIndex and totalPage are both 0, so both arrows start hidden and
		// unclickable.
		updateView();
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (mData == null) {
				return;
			}
			int cateDataSize = mData.size();
			// The tapped cell maps to mData[indexNum + position]; taps beyond the loaded entries,
			// such as empty cells on a short last screen, are ignored.
			if ((mData == null) || (cateDataSize <= 0)
					|| (cateDataSize <= indexNum + position)) {
				return;
			}
			Wall wall = mData.get(indexNum + position);
			// The thumb path itself is sent as the "bigURL" extra, and AcvImage must read it under
			// that key.
			String bigURL = wall.thumb;
			if (bigURL != null) {
				Intent intent = new Intent();
				intent.setClass(AcvHot.this, AcvImage.class);
				intent.putExtra("bigURL", bigURL);
				startActivity(intent);
			}
		}
	};
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				break;
			// Refresh restarts from the group of the current pageIndex: it flags running thumbnail
			// work to stop, hides the refresh button and starts a fresh sync with a retry count of
			// 0.
			case R.id.main_refresh:
				interrupt = true;
				mStopPos = 0;
				pageChanging = true;
				updateView();
				new SyncPagesDataTask().execute(0);
				mRefresh.setVisibility(View.GONE);
				break;
			case R.id.prev:
				if (clickable && pageIndex != 0) {
					// Slots are cleared so the grid shows wait images while the previous screen
					// loads.
					for (int i = mImageData.length - 1; i >= 0; i--) {
						mImageData[i] = null;
					}
					mAdapter.notifyDataSetChanged();
					pageIndex--;
					// When an ad has loaded, each page turn hides the ad area and posts msg_showAd
					// to mHandler.
					if (adRequestSuccess) {
						adLayout.setVisibility(View.GONE);
						mHandler.msg_showAd();
					}
					updateView();
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
					// After the decrement, a remainder of 17 means the screen now lies in the
					// previous group of 18, for example 18 to 17, so the page list is synced
					// again. A remainder of 5 means a different page in the same group, for
					// example 12 to 11, so only DownloadPage runs. Otherwise the screen is inside
					// the loaded page, and only its six thumbnails are fetched.
					if (pageIndex % 18 == 17) {
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute(0);
					} else {
						if (pageIndex % 6 == 5) {
							new DownloadPage().execute();
							break;
						}
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
						new DownloadThumbnailTask().execute(4);
						new DownloadThumbnailTask().execute(5);
						new DownloadThumbnailTask().execute(6);
					}
				}
				break;
			case R.id.next:
				// Bitmaps are recycled before being dropped so their pixel memory is released
				// right away.
				if (clickable) {
					for (int i = 0; i < mImageData.length; i++)
						if (mImageData[i] != null) {
							mImageData[i].recycle();
							mImageData[i] = null;
						}
					mAdapter.notifyDataSetChanged();
					pageIndex++;
					if (adRequestSuccess) {
						adLayout.setVisibility(View.GONE);
						mHandler.msg_showAd();
					}
					updateView();
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
					// This mirrors the prev case. Reaching a multiple of 18, for example 17 to 18,
					// needs a new page list, and a multiple of 6, for example 5 to 6, needs a new
					// page from pageList.
					if (pageIndex % 18 == 0) {
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute(0);
					} else {
						if (pageIndex % 6 == 0) {
							new DownloadPage().execute();
							break;
						}
						// Task arguments 1 to 6 become threadID values 0 to 5, one per grid cell.
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
						new DownloadThumbnailTask().execute(4);
						new DownloadThumbnailTask().execute(5);
						new DownloadThumbnailTask().execute(6);
					}
				}
				break;
			}
		}
	};

	/**
	 * Matches the arrow buttons to pageIndex, totalPage and clickable; call it after any of them
	 * changes.
	 */
	private void updateView() {
		retry = 0;
		if (pageIndex == 0) {
			mPrev.setVisibility(View.GONE);
		} else {
			mPrev.setVisibility(View.VISIBLE);
		}

		// With 40 wallpapers totalPage is 7, so next hides at pageIndex 6; before a sync totalPage
		// is 0 and next stays hidden.
		if (pageIndex >= totalPage - 1) {
			mNext.setVisibility(View.GONE);
		} else {
			mNext.setVisibility(View.VISIBLE);
		}

		if (clickable) {
			mPrev.setClickable(true);
			mNext.setClickable(true);
		} else {
			mPrev.setClickable(false);
			mNext.setClickable(false);
		}
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * The two progress ids build the same dialog and show it while it is being created. The alert
	 * asks whether to exit; YES ends the process with System.exit(0), and NO only closes the
	 * dialog.
	 */
	protected Dialog onCreateDialog(int dialogType) {
		ProgressDialog progressDialog = null;
		Dialog resultDialog = null;
		String alertMsg = null;

		switch (dialogType) {
		default:
			resultDialog = super.onCreateDialog(dialogType);
			break;
		case SHOW_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			resultDialog = progressDialog;
			progressDialog.setTitle("Loading");
			progressDialog.setMessage("Please Wait");
			progressDialog.show();
			break;
		case SHOW_DOWNLOAD_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Loading");
			progressDialog.setMessage("Please Wait");
			progressDialog.show();
			resultDialog = progressDialog;
			break;
		case SHOW_ALERT_DIALOG:
			alertMsg = "Do you want to exit " + getString(R.string.app_name)
					+ "?";
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(alertMsg)
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									System.exit(0);
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			resultDialog = alertDialog;
			break;
		}

		return resultDialog;
	}

	/**
	 * A cached thumbnail lives at cache_dir + name + "_thumb.dat"; this checks only that the file
	 * exists, not that it has content.
	 */
	boolean checkFileExist(String name) {
		String fileName = cache_dir + name + "_thumb.dat";
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * A zero-length cache file is treated as missing and fetched with download. Any exception,
	 * such as an absent file, is printed and yields null.
	 */
	Bitmap getImageLocal(String thumbURL, String name) {
		Bitmap bitmap = null;
		try {
			String fileName = cache_dir + name + "_thumb.dat";
			File file = new File(fileName);
			FileInputStream inputStream = new FileInputStream(
					file);
			byte[] buffer = new byte[1024];
			int length = (int) file.length();
			if (length > 0) {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				while (true) {
					int count = inputStream.read(buffer);
					if (count == -1)
						break;
					// Reading stops early when interrupt is set, and only the bytes read so far
					// are decoded.
					if (interrupt)
						break;
					outStream.write(buffer, 0, count);
				}
				byte[] data = outStream.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];
				bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length, options);
				outStream.close();
			} else {
				bitmap = download(thumbURL, name, cateName,
						0);
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Fetches thumbURL from the main server stored in MySharedPreferences, writes the bytes to the
	 * cache file for name and decodes them. A null response or an exception leads to a recursive
	 * retry, so a call starting at 0 makes at most four attempts before returning null.
	 */
	Bitmap download(String thumbURL, String name,
			String type, int retryTimes) {
		try {
			thumbURL = thumbURL.replace(".jpeg", ".jpg");
			MySharedPreferences sharedPreferences = new MySharedPreferences(
					this);
			String mainServer = sharedPreferences.getMainServer();
			byte[] data = mTConnect(this, mainServer, thumbURL,
					type);
			if (data != null) {
				String fileName = cache_dir + name + "_thumb.dat";
				File file = new File(fileName);
				// A failed cache write is only printed; the downloaded bytes are still decoded and
				// returned.
				try {
					if (!file.exists())
						file.createNewFile();
					try (FileOutputStream fos = new FileOutputStream(
							file)) {
						fos.write(data, 0,
								data.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];
				return BitmapFactory.decodeByteArray(data,
						0, data.length, options);
			}

		} catch (Exception e) {
		}
		if (retryTimes < 3) {
			retryTimes = retryTimes + 1;
			return download(thumbURL, name, type,
					retryTimes);
		} else {
			return null;
		}
	}

	/**
	 * Back is always consumed: it shows the exit dialog, or does nothing while a sync is running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_BACK:
			if (!syncing) {
				showDialog(SHOW_ALERT_DIALOG);
			}
			break;
		}
		return result;
	}

	/**
	 * Returns six whenever mImageData exists, so the grid keeps six cells even on a short last
	 * screen.
	 */
	private int getSize() {
		return mImageData != null ? mImageData.length : 0;
	}

	private Bitmap getBitmap(int position) {
		if ((mImageData != null) && (position >= 0)
				&& (position < mImageData.length))
			return mImageData[position];
		return null;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loads the page list for the group pageIndex / 18 behind a modal progress dialog. The
	 * argument counts earlier attempts. Each failure restarts the task with the count raised by
	 * one, and once the attempt started at 3 fails, the refresh button appears.
	 */
	class SyncPagesDataTask extends AsyncTask<Integer, Integer, Boolean> {
		ProgressDialog iProgressDialog;
		int iRetryTimes = 0;

		@Override
		protected void onPreExecute() {
			iProgressDialog = ProgressDialog.show(AcvHot.this, "Loading",
					"Please wait...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			if ((params != null) && (params.length > 0)) {
				iRetryTimes = params[0];
			} else {
				// Without an argument the count starts at 6, above the retry limit, so a failure
				// goes straight to the refresh button.
				iRetryTimes = 6;
			}
			// syncing keeps onKeyDown from opening the exit dialog until onPostExecute clears it.
			syncing = true;
			int bigPage = pageIndex / 18;
			String sBigPage = Integer.toString(bigPage);
			MySharedPreferences mySharedPreferences = new MySharedPreferences(
					AcvHot.this);
			String mainServer = mySharedPreferences.getMainServer();
			pageList = getAllPages(AcvHot.this, mainServer,
					MyDatas.myDoneFolder + cateName + "/", sBigPage, "AcvHot");
			return pageList != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if ((iProgressDialog != null)
					&& (iProgressDialog.isShowing())) {
				iProgressDialog.dismiss();
			}
			if (result) {
				// If totalNums is null after a successful sync, no page is loaded and the buttons
				// stay unclickable.
				if (totalNums != null) {
					int mTotalNums = Integer.parseInt(totalNums);
					// totalPage rounds totalNums / 6 up: 36 gives 6 and 37 gives 7.
					if (mTotalNums % 6 == 0) {
						totalPage = mTotalNums / 6;
					} else {
						totalPage = 1 + mTotalNums / 6;
					}

					new DownloadPage().execute();

				}
			} else if (iRetryTimes < 3) {
				iRetryTimes++;
				new SyncPagesDataTask().execute(iRetryTimes);
			} else
				mRefresh.setVisibility(View.VISIBLE);

			syncing = false;
			super.onPostExecute(result);
		}
	};

	/**
	 * Loads the wall entries for pageIndex % 18 / 6 from pageList into mData. On success it starts
	 * the six thumbnail tasks and enables paging; on failure it shows a toast and the refresh
	 * button.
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
				new DownloadThumbnailTask().execute(1);
				new DownloadThumbnailTask().execute(2);
				new DownloadThumbnailTask().execute(3);
				new DownloadThumbnailTask().execute(4);
				new DownloadThumbnailTask().execute(5);
				new DownloadThumbnailTask().execute(6);
				clickable = true;
				updateView();
			} else {
				Toast.makeText(AcvHot.this,
						"Loading data failed.Please check the network is enable.",
						Toast.LENGTH_LONG).show();
				mRefresh.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Boolean bool = false;
			// For pageIndex 25 this is 7 / 6 = 1, the second name in pageList.
			int bigPage = pageIndex % 18 / 6;
			if ((pageList != null)
					&& (pageList.size() > 0)
					&& (pageList.size() > bigPage)) {
				String page = pageList.get(bigPage);
				// Slots that tasks of the screen left behind filled from the old data are cleared.
				Arrays.fill(mImageData, null);
				mData = getPageData(AcvHot.this, page);
				// Success needs at least one entry; a null or empty result counts as failure.
				if ((mData != null) && (mData.size() > 0)) {
					bool = true;
				}
			}

			return bool;
		}
	}

	/**
	 * Fills one grid cell. Its argument picks the slot, the matching entry is read at indexNum +
	 * slot, and the thumbnail is loaded from the cache or the network. The result is stored in
	 * mImageData unless interrupt was set in the meantime.
	 */
	class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean> {
		int curPos = 0;
		int threadID = 0;

		@Override
		protected void onProgressUpdate(Bitmap... values) {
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
			// Arguments outside 1 to 6 put threadID out of the array's range, and the next line
			// throws an index exception.
			threadID = params[0] - 1;
			threadRunning[threadID] = true;

			int i = threadID;
			Bitmap bitmap;
			// Starting a task clears the stop flag that page-turn clicks set.
			interrupt = false;
			if (mData == null || (i > 5))
				return true;
			if (pageChanging) {
				pageChanging = false;
				mStopPos = 0;
			}
			// For screen 25 this gives 1 * 6 = 6, so cells read mData entries 6 to 11; onItemClick
			// uses the same offset.
			indexNum = pageIndex % 6 * 6;
			if (!interrupt) {
				bitmap = null;
				if (indexNum + i < mData.size()) {
					Wall wall = mData.get(indexNum + i);
					// Cache name is the file name without its path and "-.jpg" suffix
					String thumbURL = wall.thumb;
					int start = thumbURL.lastIndexOf("/");
					if (start != -1)
						thumbURL = thumbURL.substring(start + 1);
					int end = thumbURL.lastIndexOf("-.jpg");
					if (end != -1)
						thumbURL = thumbURL.substring(0, end);
					// For "walls/abc-.jpg" the name becomes "abc", the request path "abc.jpg" and
					// the cache file "abc_thumb.dat".
					String fileName = thumbURL + ".jpg";
					if (thumbURL != null) {
						try {
							if (checkFileExist(thumbURL)) {
								bitmap = getImageLocal(fileName, thumbURL);
							} else {
								bitmap = download(fileName, thumbURL, cateName, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
							bitmap = null;
						}
						mStopPos = i + 1;
						// A failed load shows the error_thumb drawable instead of leaving the wait
						// image.
						if (bitmap == null)
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.error_thumb);
						// Results that finish after a page turn are dropped so they do not land on
						// the new screen.
						if (!interrupt) {
							curPos = i;
							mImageData[curPos] = bitmap;
							// publishProgress runs onProgressUpdate on the UI thread, which
							// redraws the grid.
							publishProgress(bitmap);
						}
					}
				}
			}
			return true;
		}
	};

	/**
	 * Presents mImageData to the grid: the count and items come from getSize and getBitmap, and
	 * each item's id is its position.
	 */
	class MyAdapter extends BaseAdapter {
		public int getCount() {
			return getSize();
		}

		public Object getItem(int position) {
			return getBitmap(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// New cells are sized once from the values set in initData; recycled cells keep that
			// size and take their holder back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(AcvHot.this).inflate(
						R.layout.adp_sort_category, null);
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
				Bitmap bitmap = getBitmap(position);
				// Empty slots show the wait drawable until their task publishes a bitmap.
				if (bitmap != null)
					viewHolder.mImage.setImageBitmap(bitmap);
				else
					viewHolder.mImage.setImageResource(R.drawable.wait);
			}
				
			return convertView;
		}

		class ViewHolder {
			ImageView mImage;
			TextView mText;
			ImageView mThumbOutlet;
		}
	};
}
