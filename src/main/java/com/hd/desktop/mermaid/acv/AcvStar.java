/*
 * Shows a paged grid of six wallpaper thumbnails and opens the tapped one in a full-image screen.
 * Paging works at three levels. SyncPagesDataTask fetches the list of page identifiers for a block
 * of 18 screens. DownloadPage then loads one page's records into mData, which covers six screens.
 * Six DownloadThumbnailTask instances each fill one slot of mImageData from the disk cache or the
 * server, and the adapter draws those slots. The prev/next handlers and the Boolean flags
 * interrupt, pageChanging and clickable decide which level reloads and stop stale tasks from
 * writing into the grid.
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

public class AcvStar extends AcvBase {
	
	/**
	 * Height-to-width ratio for thumbnails, kept beside the sizes that initData computes.
	 */
	static final float h2w = 3f / 4; //thumb 高宽比
	/**
	 * Reference width that initData divides the real screen width by to get a scale factor.
	 */
	static final int NORMAL_SCREEN_WIDTH = 320; //默认屏幕宽度
	static final int GRID_MARGIN_LEFT = 3;

	GridView mGrid;
	ImageView mNext, mPrev;
	ImageView mRefresh;
	ProgressBar mProgress;
	
	/**
	 * Records of the currently loaded page: six screens of six walls, indexed from indexNum.
	 */
	List<Wall> mData = new ArrayList<Wall>();
	/**
	 * One bitmap per grid cell; its length of 6 is also the adapter's item count, and a null slot
	 * shows the waiting image.
	 */
	Bitmap[] mImageData = new Bitmap[6];

	MyAdapter mAdapter;
	DownloadThumbnailTask mDownloadTask;
	String cateName = "";
	/**
	 * Set to the next slot after each thumbnail load and reset to 0 whenever the page changes.
	 */
	int mStopPos = 0;
	
	int outletWidth, outletHeight; //outlet width & height
	int thumbWidth,thumbHeight;
	/**
	 * Index of the screen being shown: pageIndex / 18 picks the block of pages from the server,
	 * (pageIndex % 18) / 6 picks the page inside it, and (pageIndex % 6) * 6 is the first record
	 * of the screen.
	 */
	int pageStatus = 1;
	
	int retry = 0;

	/****************************
	 * Variable
	 ****************************/
	int pageIndex = 0;
	/**
	 * Number of six-item screens, derived from totalNums after a sync; it stays 0 until then,
	 * which keeps the next button hidden.
	 */
	int totalPage = 0; 
	/**
	 * True while SyncPagesDataTask is in doInBackground; the back key skips the exit dialog while
	 * it is set.
	 */
	boolean syncing = false;
	int retryTimes = 0;
	
	/**
	 * Set by the click handlers so thumbnail tasks still running for the old screen don't store
	 * their bitmap or keep reading a cache file.
	 */
	boolean interrupt = false;
	/**
	 * Raised on a page change and lowered by the first thumbnail task that runs afterwards, which
	 * also resets mStopPos.
	 */
	boolean pageChanging = false;
	boolean isOk = false;
	/**
	 * Becomes true once a page's records are loaded; prev/next do nothing while it is false.
	 */
	boolean clickable = false;
	boolean bitmapClear = true;
	int retryClear = 0;
	
	/**
	 * Dialog ids handled by onCreateDialog; SHOW_UPDATE_DIALOG has no case there and goes to the
	 * superclass.
	 */
	static final int SHOW_PROGRESS_DIALOG = 41;
	static final int SHOW_ALERT_DIALOG = 41 + 1;
	static final int SHOW_DOWNLOAD_PROGRESS = 41 + 2;
	static final int SHOW_UPDATE_DIALOG = 41 + 3;

	boolean thread1Running = false;
	boolean thread2Running = false;
	boolean thread3Running = false;
	boolean thread4Running = false;
	boolean thread5Running = false;
	boolean thread6Running = false;
	
	/**
	 * Holds copies of the six flag values taken at construction, so the tasks' writes to this
	 * array leave the named fields unchanged.
	 */
	boolean[] threadRunning = { thread1Running, thread2Running, thread3Running, thread4Running, thread5Running, thread6Running };

	ProgressDialog progressDialog;

	List<String> pageList = new ArrayList<String>();
	boolean pageTheEnd = false;
	/**
	 * Replaced with the app-specific folder in initData before any cache lookup is made.
	 */
	String cache_dir = "/sdcard/cache/";

	/*****************************
	 * Method For http and data
	 *****************************/
	ServerUnit serverUnit;

	/**
	 * The sync must run after initData and initView, because its result callbacks use mAdapter and
	 * the buttons those methods set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acv_sort_category);

		initData();
		initView();
		
		initOtherAD(this);
		
		new SyncPagesDataTask().execute(0);	//load from server first!
	}
	
	/**
	 * Creates the thumbnail cache folder and computes cell sizes from the screen width before any
	 * view or task needs them.
	 */
	private void initData() {
		cache_dir = "/sdcard/cache/com.hd.desktop.mermaid/";
		File fCache_dir = new File(cache_dir);
		if (!fCache_dir.exists()) {
			fCache_dir.mkdirs();
		}
		
		cateName = "All_top";
		mAdapter = new MyAdapter();
		
		// Example: on a 480-pixel-wide screen, rate is 1.5, so thumbnails are 240 by 180 and the
		// outlet frame is 240 by 210.
		float rate = screenWidth / (float) NORMAL_SCREEN_WIDTH;
		thumbWidth = (int)(screenWidth / 2f);
		thumbHeight = (int)(120f * rate);
		
		outletWidth = thumbWidth;
		outletHeight = (int)(140f * rate); //taller than the thumb height
	}

	private void initView() {
		mGrid = (GridView) findViewById(R.id.grid);

		mNext = (ImageView) findViewById(R.id.next);
		mPrev = (ImageView) findViewById(R.id.prev);
		mRefresh = (ImageView) findViewById(R.id.main_refresh);
		
		mmAdLayout = (RelativeLayout) findViewById (R.id.mmAdLayout);
		imAdLayout = (RelativeLayout) findViewById (R.id.imAdLayout);
		
		amazonAdLayout = (RelativeLayout) findViewById(R.id.amazonAdLayout);
		facebookAdLayout = (RelativeLayout) findViewById(R.id.facebookAdLayout);	
		
		adLayout = (LinearLayout) findViewById (R.id.show);
		
		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottom);
		// Scales the bottom bar so the titlebar drawable fills the full screen width at its own
		// aspect ratio, e.g. a 320x40 drawable on a 480-wide screen gives height 60.
		ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
		Drawable btmDrawable =  getResources().getDrawable(R.drawable.titlebar);
		float btmRate = (float) screenWidth / btmDrawable.getIntrinsicWidth();
		layoutParams.height = Math.round(btmDrawable.getIntrinsicHeight() * btmRate);
		bottomLayout.setLayoutParams(layoutParams);
		
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mOnItemClickListener);

		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);

		updateView();
	}

	/**
	 * Maps a grid position to a record by adding the screen offset indexNum, then passes that
	 * wall's thumb address to AcvImage as "bigURL".
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
			if (mData != null) {
				int size = mData.size();
				if (mData != null && size > 0) {
					// Positions past the loaded records, such as empty cells on the last screen,
					// are ignored.
					if (size <= indexNum + position) {
						return;
					}
					
					Wall wall = mData.get(indexNum + position);
					String bigURL = wall.thumb; 
					if(bigURL != null){
						Intent intent = new Intent();
						intent.setClass(AcvStar.this, AcvImage.class);
						intent.putExtra("bigURL", bigURL);
						startActivity(intent);
					}
				}
			}
		}
	};

	/****************
	 * Sync pages Data
	 ***************/
	class SyncPagesDataTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Loading dialog shown while the page list is fetched; dismissed in onPostExecute whether
		 * the fetch succeeded or failed.
		 */
		ProgressDialog iProgressDialog;
		/**
		 * Attempt counter carried from one task to the next through the execute argument.
		 */
		int iRetryTimes = 0;
		
		protected void onPreExecute() {
			iProgressDialog = ProgressDialog.show(AcvStar.this, "Loading", "Please wait...");
			super.onPreExecute();
		}

		/**
		 * The argument is the number of earlier attempts; with no argument it defaults to 6, which
		 * rules out any retry.
		 */
		@SuppressWarnings("unused")
		@Override
		protected Boolean doInBackground(Integer... params) {

			if (params != null && params.length > 0)
				iRetryTimes = params[0];
			else
				iRetryTimes = 6;

			syncing = true;

			// Each block of pages covers 18 screens, e.g. pageIndex 20 asks for block 1.
			int bigPage = pageIndex / 18;
			String sBigPage = Integer.toString(bigPage);

			MySharedPreferences mySharedPreferences = new MySharedPreferences(AcvStar.this);
			String mainServer = mySharedPreferences.getMainServer();
			pageList = getAllPages(AcvStar.this, mainServer, MyDatas.myDoneFolder + cateName + "/", sBigPage, "AcvStar");

			// A null list means the request failed; an empty list still counts as success.
			if (pageList == null) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (iProgressDialog != null) {
				if (iProgressDialog.isShowing())
					iProgressDialog.dismiss();
			}

			if (result) {
				// One big page holds 18 pages
				if (totalNums != null) {
					// Rounds the item count up to whole screens of six, e.g. 40 items give 7
					// screens.
					int mTotalNums = Integer.parseInt(totalNums);
					if (mTotalNums % 6 == 0)
						totalPage = mTotalNums / 6;
					else
						totalPage = mTotalNums / 6 + 1;

					// Nothing is loaded when totalNums is null, even though the sync succeeded.
					new DownloadPage().execute();
				}

			} else {	
				// Started with 0, this allows three retries, so four attempts in all, before the
				// refresh button is shown.
				if (iRetryTimes < 3) {
					iRetryTimes++;
					new SyncPagesDataTask().execute(iRetryTimes);
				} else {
					mRefresh.setVisibility(View.VISIBLE);
				}
			}
			syncing = false;
			
			super.onPostExecute(result);
		}
	}

	/***********************************
	 * Download the page info every-time
	 **********************************/
	class DownloadPage extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Fetches the records of the page that holds the current screen, then starts the six
		 * thumbnail loads.
		 */
		boolean theLastPage = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Redraws the grid with the slots just cleared, so every cell shows the waiting
				// image until its thumbnail arrives.
				mAdapter.notifyDataSetChanged();

				/****** start thread ******/
				new DownloadThumbnailTask().execute(1);
				// Arguments 1 to 6 become slot indices 0 to 5 inside each task.
				new DownloadThumbnailTask().execute(2);
				new DownloadThumbnailTask().execute(3);
				new DownloadThumbnailTask().execute(4);
				new DownloadThumbnailTask().execute(5);
				new DownloadThumbnailTask().execute(6);
				/******* end ********/
				
				clickable = true;				
				updateView();
			} else {
				Toast.makeText(AcvStar.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG).show();
				mRefresh.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Selects the page within the current block, e.g. pageIndex 25 gives (25 % 18) / 6 =
			// 1.
			int bigPage = (pageIndex % 18) / 6;

			if (pageList != null && pageList.size() > 0 && pageList.size() > bigPage) {
				String page = pageList.get(bigPage);
				// Slots that tasks of the screen left behind filled from the old data are cleared.
				Arrays.fill(mImageData, null);
				// Replaces mData as a whole, so the click listener and the thumbnail tasks see
				// either the old list or the new one.
				mData = getPageData(AcvStar.this, page);

				if (mData != null && mData.size() > 0)
					return true;
			}

			return false;
		}
	}

	/******************************
	 * Asynchronized Download Thread
	 ******************************/
	class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean> {
		
		/**
		 * Grid slot this task last filled.
		 */
		int curPos = 0;
		int threadID = 0; //0~5
		
		/**
		 * Only triggers a redraw; the adapter reads the new bitmap from mImageData, not from
		 * values.
		 */
		protected void onProgressUpdate(Bitmap... values) {
			mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

		/**
		 * Clears this task's entry in threadRunning when it finishes.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			threadRunning[threadID] = false;
			super.onPostExecute(result);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Argument 1 maps to slot 0, so the task handles record indexNum + threadID.
			threadID = params[0] - 1;
			threadRunning[threadID] = true;
			int beginPos = threadID;
			// Each new task clears the interrupt flag, so a click only stops tasks that were
			// already running when it happened.
			interrupt = false;
			
			if (mData == null || beginPos > 5) {
				return true;
			}
			
			if (pageChanging) {
				pageChanging = false;
				mStopPos = 0;
			}
			
			// Offset of the current screen within the loaded page data
			indexNum = (pageIndex % 6) * 6;
			
			// Each task loads the single thumbnail at its own position
			int i = beginPos;
			if (!interrupt) {
				if (indexNum + i < mData.size()) {
					Wall wall = mData.get(indexNum + i);
					String thumbURL = wall.thumb;

					// Reduces the thumb address to a bare name, e.g. ".../abc-.jpg" gives name
					// "abc" and the request "abc.jpg"; the name also keys the cache file.
					int start = thumbURL.lastIndexOf("/");
					if (start != -1) {
						thumbURL = thumbURL.substring(start + 1);
					}
					int end = thumbURL.lastIndexOf("-.jpg");
					if (end != -1) {
						thumbURL = thumbURL.substring(0, end);
					}

					String name = thumbURL;
					thumbURL += ".jpg";

					if (thumbURL != null) {
						Bitmap bm = null;
						try {
							// For Thumbnail
							if (checkFileExist(name)) {
								// A cached copy is read from disk; otherwise the file is fetched
								// and written to the cache by download.
								bm = getImageLocal(thumbURL, name);
							} else {
								bm = download(thumbURL, name, cateName, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The error image replaces a failed load, so a slot is never left waiting
						// after its task ends.
						mStopPos = i + 1;
						if (bm == null) {
							bm = BitmapFactory.decodeResource(getResources(), R.drawable.error_thumb);
						}
						// Skips the store if a page change set interrupt during the load, so a
						// bitmap from the old screen doesn't land in the new grid.
						if (!interrupt) {
							curPos = i;
							mImageData[curPos] = bm;
							publishProgress(bm);
						}
					}
				}
			}
			return true;
		}
	}

	/**************
	 * File Operation
	 **************/
	boolean checkFileExist(String name) {
		// Cache entries are named "<name>_thumb.dat" inside cache_dir.
		String fileName = cache_dir + name + "_thumb.dat";
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Reads a cached thumbnail in 1 KB chunks and decodes it; an empty cache file is fetched from
	 * the server again, and any failure returns null.
	 */
	Bitmap getImageLocal(String thumbURL, String name) {
		Bitmap bitmap = null;
		try {
			String fileName = cache_dir + name + "_thumb.dat";
			File file = new File(fileName);
			FileInputStream mInput = new FileInputStream(file);

			byte[] buffer = new byte[1024];
			int len1 = 0;
			int length = (int) file.length();

			// An empty cache file counts as missing and is fetched again.
			if (length > 0) {
				ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
				// Stops copying if interrupt is set; the partial bytes are still decoded and
				// usually give no bitmap.
				while ((len1 = mInput.read(buffer)) != -1) {
					if (interrupt) {
						break;
					}
					mOutput.write(buffer, 0, len1);
				}
				buffer = mOutput.toByteArray();

				BitmapFactory.Options option = new BitmapFactory.Options();
				// Gives the decoder a 16 KB scratch buffer.
				option.inTempStorage = new byte[16 * 1024];
				bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, option);
				mOutput.close();
			} else {
				bitmap = download(thumbURL, name, cateName, 0);
			}
			mInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Fetches a thumbnail from the configured main server, stores the raw bytes as the cache file
	 * and decodes them. After a null result or an exception it calls itself again, so a first call
	 * with 0 makes up to four attempts before returning null.
	 */
	Bitmap download(String thumbURL, String name, String type, int retryTimes) {
		// download the thumbnail and cache it to a file
		try {
			// Requests are always made with the ".jpg" extension.
			thumbURL = thumbURL.replace(".jpeg", ".jpg");

			MySharedPreferences mySharedPreferences = new MySharedPreferences(AcvStar.this);
			String mainServer = mySharedPreferences.getMainServer();
			// The category name is passed as the request type.
			byte[] data = mTConnect(AcvStar.this, mainServer, thumbURL, type);

			if (data != null) {

				String fileName = cache_dir + name + "_thumb.dat";
				File file = new File(fileName);
				try {
					// A failed cache write is only logged; the bitmap is still decoded from the
					// downloaded bytes.
					if (!file.exists()) {
						file.createNewFile();
					}
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(data, 0, data.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inTempStorage = new byte[16 * 1024];
				return BitmapFactory.decodeByteArray(data, 0, data.length, option);
			}
		} catch (Exception e) {
		}

		if (retryTimes < 3) {
			retryTimes++;
			return download(thumbURL, name, type, retryTimes);
		}
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Hides prev on the first screen and next on the last or beyond, and makes both tappable only
	 * when clickable is set; the retry counter is reset on each refresh.
	 */
	private void updateView() {
		retry = 0;
		if (pageIndex == 0) {
			mPrev.setVisibility(View.GONE);
		} else {
			mPrev.setVisibility(View.VISIBLE);
		}

		// With totalPage still 0, the test is 0 >= -1, so next stays hidden until a sync succeeds.
		if (pageIndex >= (totalPage - 1)) {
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

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Refresh starts again from the block of the current pageIndex; interrupt and
			// pageChanging make the running tasks drop their results.
			case R.id.main_refresh:
				interrupt = true;
				mStopPos = 0;
				pageChanging = true;
				
				updateView();
				new SyncPagesDataTask().execute(0);
				mRefresh.setVisibility(View.GONE);
				break;
			case R.id.prev:
				// Going back drops the bitmap references without recycling them and reloads only
				// as far as the new screen needs.
				if (clickable && pageIndex != 0) {

					// set bitmap to "NULL",show loading image
					for (int i = 0; i < mImageData.length; i++) {
						mImageData[i] = null;
					}
					mAdapter.notifyDataSetChanged();

					// The ad is hidden and shown again through mHandler on every page change once
					// an ad request has succeeded.
					pageIndex--;

					if(adRequestSuccess){
						adLayout.setVisibility(View.GONE);
						mHandler.msg_showAd();
					}
					
					updateView();

					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);

					// Reaching 17 within a block means the previous block is needed, e.g. 18 to
					// 17; reaching 5 within a page of six means the previous page, e.g. 12 to 11.
					if (pageIndex % 18 == 17) {
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute(0);
					} else if (pageIndex % 6 == 5) {
						new DownloadPage().execute();
					} else {
						// Same page data as before, so only the six thumbnails for the new offset
						// are loaded.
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
				// Going forward recycles the old bitmaps before clearing the slots, so their
				// memory is released at once.
				if (clickable) {

					// set bitmap to "NULL",show loading image
					for (int i = 0; i < mImageData.length; i++) {
						// Only non-null slots are recycled; empty slots stay empty.
						if (mImageData[i] != null) {
							mImageData[i].recycle();
							mImageData[i] = null;
						}
					}
					mAdapter.notifyDataSetChanged();
					pageIndex++;
					
					if(adRequestSuccess){
						adLayout.setVisibility(View.GONE);
						mHandler.msg_showAd();
					}

					updateView();
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);

					// Crossing into a new block, e.g. 17 to 18, needs a fresh page list, and
					// clickable stays false until that load completes; crossing into a new page,
					// e.g. 5 to 6, needs only DownloadPage.
					if (pageIndex % 18 == 0) {
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute(0);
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
			}
		}
	};

	/**
	 * Always reports six items, one per slot of mImageData, whatever the number of records in
	 * mData.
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
			// Cells are created once and reused: new cells get the outlet and thumbnail sizes from
			// initData, and reused ones keep theirs through the tag.
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = LayoutInflater.from(AcvStar.this).inflate(R.layout.adp_sort_category, null);

				viewHolder = new ViewHolder();
				viewHolder.mImage = (ImageView) convertView.findViewById(R.id.thumb_img);
				viewHolder.mText = (TextView) convertView.findViewById(R.id.thumb_title);
				viewHolder.mThumbOutlet = (ImageView) convertView.findViewById(R.id.thumb_outLet);
				
				// Resize the outlet and thumbnail layouts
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
				// A null slot means the thumbnail is still loading or was just cleared for a page
				// change.
				if (bitmap != null) {
					viewHolder.mImage.setImageBitmap(bitmap);
				} else {
					viewHolder.mImage.setImageResource(R.drawable.wait);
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

	private int getSize() {
		return (mImageData != null) ? mImageData.length : 0;
	}

	/**
	 * Returns null for a position outside 0 to 5.
	 */
	private Bitmap getBitmap(int pos) {
		return (mImageData != null && pos >= 0 && pos < mImageData.length) ? mImageData[pos] : null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress;

		switch (id) {
		// Both progress dialogs are shown as they are created.
		case SHOW_PROGRESS_DIALOG:
			progress = new ProgressDialog(this);
			dialog = progress;
			progress.setTitle("Loading");
			progress.setMessage("Please Wait");
			progress.show();
			break;
		case SHOW_ALERT_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage("Do you want to exit " + getString(R.string.app_name) + "?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						// Yes ends the whole process, not just this activity.
						public void onClick(DialogInterface dialog, int whichButton) {
							System.exit(0);
						}
					}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;

		case SHOW_DOWNLOAD_PROGRESS:
			progress = new ProgressDialog(this);
			progress.setTitle("Loading");
			progress.setMessage("Please Wait");
			progress.show();
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnFlag = false;
		switch (keyCode) {
		// Back is always consumed, so it never closes the activity directly; the exit dialog
		// appears only when no sync is running.
		case KeyEvent.KEYCODE_BACK:
			if (!syncing) {
				showDialog(SHOW_ALERT_DIALOG);
			}
			returnFlag = true;
			break;
		default:
			returnFlag = super.onKeyDown(keyCode, event);
			break;
		}
		return returnFlag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
