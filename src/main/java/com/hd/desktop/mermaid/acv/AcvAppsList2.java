/*
 * Shows a list of apps fetched from a remote server, marks each one as installed or not, and lets
 * the user launch it or open its store page. onCreate creates an empty list and the adapter,
 * registers a receiver for package install and removal broadcasts, and starts
 * SyncAppsDataFromRemote. That task loads the list on a worker thread, saves it to the database,
 * and replaces mAppUnits on the UI thread. Each time a row is bound, the adapter asks
 * PackageManager whether the app is installed and reads the icon from an SD-card cache. When the
 * icon is not cached it downloads it on a thread, then posts a refresh through mHandler.
 */
package com.hd.desktop.mermaid.acv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.desktop.mermaid.AppUnit;
import com.hd.desktop.mermaid.MyDatabase;
import com.hd.desktop.mermaid.MySharedPreferences;
import com.hd.desktop.mermaid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AcvAppsList2 extends AcvBase {
	final static int DOWNLOAD = 0;
	final static int OPEN = 1;
	final static int ALERT_DIALOG = 3;
	
	/**
	 * The handler is created together with the activity on the main thread, so refreshList runs
	 * there even when icon download threads ask for it.
	 */
	class MyHandler extends Handler{
		final static int MSG_REFRESH = 0;
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_REFRESH:
				refreshList();
				break;
			}
			super.handleMessage(msg);
		}
		
		public void refreshAppsList() {
			this.sendEmptyMessage(MSG_REFRESH);
		}
	}
	
	MyHandler mHandler = new MyHandler();
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// mAppUnits can be null if a sync swapped in a null list, so both null and empty count
			// as zero rows.
			if(mAppUnits != null && mAppUnits.size() > 0){
				return mAppUnits.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int pos) {
			if(pos >= 0 && pos < mAppUnits.size()){
				return mAppUnits.get(pos);
			}
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {
			// A new row has no tag until setTag below, so the holder is stored only after it is
			// built and reused through getTag when the row is recycled.
			ViewHolder viewHolder = null;
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(AcvAppsList2.this);
				convertView = inflater.inflate(R.layout.adp_appslist, null);
				viewHolder = new ViewHolder();
				viewHolder.appNameTextView = (TextView)convertView.findViewById(R.id.appName);
				viewHolder.appIconImageView = (ImageView)convertView.findViewById(R.id.appIcon);
				viewHolder.installedButton = (ImageView)convertView.findViewById(R.id.installedButton);
				
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			if(viewHolder != null){
				/* Rebind the button on every call so recycled rows act on their current position */
				viewHolder.installedButton.setOnClickListener(new ItemViewOnclickListener(pos));
				/*get current AppUnit*/
				AppUnit au = mAppUnits.get(pos);
				viewHolder.appNameTextView.setText(au.appName);
				convertView.setTag(viewHolder);
                // The installed flag is worked out again on every bind instead of being stored, so
                // a plain refresh after an install or removal broadcast updates the button.
                PackageInfo pkgInfo = null;
                PackageManager manager = AcvAppsList2.this.getPackageManager();           
        		// A missing package throws NameNotFoundException, which leaves pkgInfo null and so
        		// marks the app as not installed.
        		try{
        			pkgInfo = manager.getPackageInfo(au.appPKGName, 0);
        	    }catch(PackageManager.NameNotFoundException e){
        	    }
        		if(pkgInfo == null){
        			AcvAppsList2.this.mAppUnits.get(pos).installed = 0;
        			viewHolder.installedButton.setImageResource(R.drawable.download);
        		} else {
        			AcvAppsList2.this.mAppUnits.get(pos).installed = 1;
        			viewHolder.installedButton.setImageResource(R.drawable.open);
        			
        		}
        		/*-- Set Icon --*/
        		/* Get icon name from application url. */
				String iconUrl = au.appIconURL;
				// The cache key is the last path segment of the icon URL without its extension;
				// for example, a URL ending in /img/foo.png becomes foo.appicon in the cache
				// directory.
				String iconName = iconUrl;
				int start = iconName.lastIndexOf("/");
				if(start != -1){
					iconName = iconName.substring(start+1);
				}
				int ext = iconName.lastIndexOf(".");
				if(ext != -1){
					iconName = iconName.substring(0, ext);
				} 
				String cacheDir = "/sdcard/cache/com.hd.desktop.mermaid/";
				String iconFileName = cacheDir + iconName + ".appicon";
				final File file = new File(iconFileName);
				boolean cached = file.exists();
				// The image is cleared first so a recycled row never shows the previous app's icon
				// while this one is missing or still downloading.
				viewHolder.appIconImageView.setImageDrawable(null);
				if(cached){
					try{
		        		Bitmap bm = BitmapFactory.decodeFile(iconFileName);
		        		if(bm != null){
		              	  viewHolder.appIconImageView.setImageBitmap(bm);
		        		}
		        	} catch(Exception e){
		        		e.printStackTrace();
		        		
		        	}
				} else {
					final String finalURL = iconUrl;
					// After the file is written, the refresh rebinds the visible rows; the next
					// getView finds the cached file and decodes it. A failed download only prints
					// the exception, so the row stays without an icon.
					new Thread(){
						public void run(){
							try{
								byte[] iconDatas = getAppIcon(AcvAppsList2.this, "funpok", finalURL, "");
								try (FileOutputStream fos=new FileOutputStream(file)) {
									fos.write(iconDatas);
								}
								mHandler.refreshAppsList();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView appNameTextView;
			ImageView appIconImageView;
			ImageView installedButton;
		}
		
		class ItemViewOnclickListener implements View.OnClickListener{
			int pos = 0;
			public ItemViewOnclickListener(int pos){
				this.pos = pos;
			}
			
			@Override
			public void onClick(View view) {
				AppUnit app;
				// Only clicks on the installed button act. An installed app is started through its
				// launch intent, and nothing happens if it has none. An app that is not installed
				// opens its market details page.
				switch(view.getId()){
				case R.id.installedButton:
					app = (AppUnit)getItem(pos);
					if(app != null && app.installed == 1){
						PackageManager pm = AcvAppsList2.this.getPackageManager();
						Intent it = pm.getLaunchIntentForPackage(app.appPKGName);
						if(it != null){
							AcvAppsList2.this.startActivity(it);
						}
					} else if(app != null && app.installed == 0){
						AcvAppsList2.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.appPKGName)));
					}
					break;
				}
			}
		}
	}

	List<AppUnit> mAppUnits;
	MyAdapter mAdapter;
	ListView   mListView;
	ImageView  mComingsoonImageView;
	ProgressDialog progressDialog;
	
	/**
	 * Taps on the row itself do nothing; all actions go through the per-row button.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {	
		}
	};
	
	InstallReceiver receiver = new InstallReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acv_appslist);
		
		// The adapter and the coming-soon view must exist before the task starts, because
		// onPostExecute uses both.
		initData();
		initView();
		registerReceiver();
		new SyncAppsDataFromRemote().execute();
	}
	
	void initData(){
		/*Initial an Application instance of application list container*/
		mAppUnits = new ArrayList<AppUnit>();
	}
	
	void refreshList(){
		mAdapter.notifyDataSetChanged();
	}
	
	void initView(){
		mListView = (ListView)findViewById(R.id.appsList);
		mAdapter  = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onItemClickListener);
		mComingsoonImageView = (ImageView)findViewById(R.id.comingsoon);

	}
	
	void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		// This registration is paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
	}
	
	class InstallReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions just rebind the rows, and getView then re-reads each app's install
			// state.
			if(intent != null && context instanceof AcvAppsList2){
				String action = intent.getAction();
				if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
					refreshList();
				} else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
					refreshList();
				}
			}
			
		}
		
	}
	
	class SyncAppsDataFromRemote extends AsyncTask<String, Integer, Boolean>{
		List<AppUnit> appUnits;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is stored in the activity field so that onPostExecute can dismiss it.
			progressDialog = ProgressDialog.show(AcvAppsList2.this, "Loading...", "Please wait...");
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			MySharedPreferences mySharedPreferences = new MySharedPreferences(AcvAppsList2.this);
            String xmlURL = mySharedPreferences.getAppsServer();
            // The list is read on the worker thread; onPostExecute hands it to the adapter and
            // tells the adapter at once.
            appUnits = getAllApps(AcvAppsList2.this, xmlURL);
            if(appUnits != null && appUnits.size() > 0){
            	MyDatabase mDB = new MyDatabase(AcvAppsList2.this);
            	mDB.syncAllApps(appUnits);
            	mDB.close();
            	return true;
            }
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// A successful sync replaces the whole list and hides the coming-soon image. On
			// failure the old list stays and the image is shown.
			if(result){
				mAppUnits = appUnits;
				mAdapter.notifyDataSetChanged();
				mComingsoonImageView.setVisibility(View.GONE);
			} else {
				mComingsoonImageView.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * For ALERT_DIALOG, YES ends the whole process with System.exit and NO just closes the dialog.
	 * Any other id goes to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERT_DIALOG:
			dialog = new AlertDialog.Builder(AcvAppsList2.this)
					.setTitle(R.string.app_name)
					.setMessage(
							"Do you want to exit " + getString(R.string.app_name) + "?")
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									System.exit(0);
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Cancel
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;
		switch (keyCode) {
		// Back finishes the activity directly and returns true so the key counts as handled; other
		// keys keep their default behaviour.
		case KeyEvent.KEYCODE_BACK:
			finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
			break;
		}
		return returnValue;
	}
}
