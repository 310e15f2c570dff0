/*
 * Activity that lets the user browse folders and returns the one they pick to the caller as an
 * "M_DIR" extra. It starts at a folder saved in shared preferences, or at DEF_DIR if none is
 * saved. Paths are built by string concatenation on mCurDir, and goSubFolder and goUpFolder push
 * the folder they leave onto mDirHistory, which the back key pops. Each change calls updateList,
 * which re-reads the folder into mFolderInfoList, notifies PickerAdapter, sets the title and picks
 * one of two list animations at random. Outside the root the adapter shows an extra "Up" row at
 * position 0, so list positions are offset by one from mFolderInfoList. Save first checks whether
 * the current folder plus the file name from the intent already exists and, if so, asks before
 * returning.
 */
package com.hd.desktop.mermaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Random;
import java.util.Stack;

public class DirectoryPicker extends Activity
{
	private static final String TAG = "DirectoryPicker";
	private static final String CLASS = "com.appbun.DirectoryPicker";
	private static final String PACKAGE_NAME = "com.appbun";
	
	/**
	 * Fallback start folder; it ends in "/" because subfolder names and the file name are appended
	 * to it directly.
	 */
	public static final String DEF_DIR = "/sdcard/";
	
	/**
	 * Intent extra key for the file name; it is appended to the current folder to check for an
	 * existing file before returning.
	 */
	public static final String FILE_NAME = "com.appbun.DirectoryPicker.filename";
	public static final String BACK_DATA = "com.appbun.DirectoryPicker.backdata";
	
	/**
	 * Name of the SharedPreferences file from which getInitDir reads the start folder under the
	 * TAG_NAME key.
	 */
	public static final String PREF_INFO = "com.appbun.DirectoryPicker.pref_info";
	public static final String TAG_NAME = "com.appbun.DirectoryPicker.dirname";
	
	/**
	 * Dialog id shared by onCreateDialog, showDialog and removeDialog.
	 */
	private static final int DIALOG_OVERWRITE = 1;

	/**
	 * Folder being listed; names are joined onto it by plain concatenation, so it is expected to
	 * end in "/", e.g. "/sdcard/" + "DCIM" + "/".
	 */
	private String mCurDir = DEF_DIR;
	private String mFileName;
    /**
     * Entries of mCurDir, folders first then files, each group in sorted order; rebuilt by
     * listFiles and read by the adapter and the item-click listener.
     */
    private ArrayList<FileInfoHolder> mFolderInfoList = new ArrayList<FileInfoHolder>();
    /**
     * Folders left by going up or into a subfolder; the back key restores them in reverse order.
     */
    private Stack<String> mDirHistory = new Stack<String>();
    
	private ListView mListDir;
    private Button mBtnSave;
    private Button mBtnCancel;
	
    /**
     * Fade-in plus drop-from-above animation for each list item; filled once by
     * createCascadeAnimation and reused on every refresh.
     */
    AnimationSet mCascadeAnimSet = new AnimationSet(true);
    /**
     * Slide-in-from-left animation for each list item; filled once by createReverseOrderAnimation.
     */
    AnimationSet mReverseOrderAnimSet = new AnimationSet(true);

    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try {
        	// The start folder must be set before updateList lists it.
        	mCurDir = getInitDir();
        	
        	//Read intent for get file name.
        	mFileName = getIntent().getExtras().getString(FILE_NAME);
        	
            // Views and animation sets must exist before updateList, which uses the list's adapter
            // and both animation sets.
            setContentView(R.layout.directorypicker);
            initViews();
            createAnimations();
            updateList();
        }
        catch (Exception exce) {
        	// Any exception here, such as getExtras() returning null for an intent without extras,
        	// is only logged, and setup stops at the step that failed.
        	Log.e(TAG, exce.getMessage());
        }
    }
    
    /**
     * Back first undoes the last folder change; only when the history is empty does the default
     * key handling run.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean result;
        
    	switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
        	// If back folder failed, go back to previous activity.
            if (goBackFolder())
            	result = true;
            else
            	result = super.onKeyDown(keyCode, event);
        	break;
        default:
        	result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }
    
	/**
	 * Empties and drops the lists and animation sets when the object is finalized.
	 */
	public void finalize() 
	{
	    mFolderInfoList.clear();
	    mFolderInfoList = null;
	    mDirHistory.clear();
	    mDirHistory = null;
	    mCascadeAnimSet = null;
	    mReverseOrderAnimSet = null;
	}
	
	/**
	 * Builds dialogs requested through showDialog; only DIALOG_OVERWRITE is known, and any other
	 * id yields null.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		
		switch(id) {
		case DIALOG_OVERWRITE:
			dialog = createOverwriteDialog();
			break;
		default:
			dialog = null;
			break;
		}
		
		return dialog;
	}

	/**
	 * Wires the buttons and the list to their listeners; the adapter reads mFolderInfoList
	 * directly, so after each listFiles it only needs to be notified.
	 */
	private void initViews()
	{
        mListDir = (ListView) findViewById(R.id.directorypicker_lv_directory);
        mBtnSave = (Button) findViewById(R.id.directorypicker_btn_save);
        mBtnCancel = (Button) findViewById(R.id.directorypicker_btn_cancel);
        
        mBtnSave.setOnClickListener(mLsnSave);
        mBtnCancel.setOnClickListener(mLsnCancel);
        mListDir.setAdapter(new PickerAdapter(this));
        mListDir.setOnItemClickListener(mLsnListItemClick);
	}
	
	/**
	 * The message resource is a format string whose placeholder gets the full path, e.g.
	 * "/sdcard/" + "a.txt" gives "/sdcard/a.txt". The path is fixed when the dialog is built,
	 * which is why mLsnSave removes the cached dialog before showing it again.
	 */
	private Dialog createOverwriteDialog() 
	{
        String msg = getResources().getString(R.string.directorypicker_dlg_overwrite_message);
        String fullpath = mCurDir + mFileName;
        
		return new AlertDialog.Builder(DirectoryPicker.this)
           .setTitle(R.string.directorypicker_dlg_overwrite_caption)
           .setMessage(String.format(msg, fullpath))
           .setPositiveButton(R.string.directorypicker_dlg_overwrite_ok, new DialogInterface.OnClickListener() 
           {
		    	@Override
				public void onClick(DialogInterface dialog, int which) 
		    	{
		    		// Do it just the same as onOk() does.
		    		// Maybe overwriting an exist file or folder.
		    		onOk();
		    	}    	
           })
           .setNegativeButton(R.string.directorypicker_dlg_overwrite_cancel, new DialogInterface.OnClickListener() 
           {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Do nothing, just let this dialog disappear.
				}
			})
           .create();
	}
	
	/**
	 * Returns the folder saved under TAG_NAME, or DEF_DIR when nothing is stored, the stored value
	 * is empty, or reading throws.
	 */
	private String getInitDir()
	{
		String dir = "";
		
	    try {
			// Get directory from SharedPreferences
			SharedPreferences sp = this.getSharedPreferences(PREF_INFO, Context.MODE_PRIVATE);
			dir = sp.getString(TAG_NAME, "");
	    }
	    catch (Exception exce) {
	    	Log.e(TAG, exce.getMessage());
	    }
		
		if(dir.length() <= 0) {
			// Directory is not found in SharedPreferences,
			// or any other exceptions happen.
			dir = DEF_DIR;
		}
		
		return dir;
	}
		
	/**
	 * Root is recognised only by the exact string "/", which is what goUpFolder produces from a
	 * path like "/sdcard/".
	 */
	private boolean isRootDir()
	{
		return mCurDir.equals("/");
	}
	
	/**
	 * Refreshes the screen for mCurDir: it reloads the entries, redraws the list, shows the path
	 * as the title, then sets one of the two layout animations.
	 */
	private void updateList()
	{
		listFiles();
		PickerAdapter adapter = (PickerAdapter) mListDir.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
        setTitle(mCurDir);
        addAnimations();
	}
	
	private void addHistory()
	{
		mDirHistory.push(mCurDir);
	}
	
	/**
	 * Rebuilds mFolderInfoList from mCurDir with folders ahead of files; any exception is only
	 * logged.
	 */
	private void listFiles()
	{     
	    try {
		    File folder = new File(mCurDir);
		    PickerFilter filter = new PickerFilter();
		    // listFiles returns null when the path is not a readable directory.
		    File files[] = folder.listFiles(filter);
		    
		    // A missing, unreadable or empty folder leaves the list empty; outside the root the
		    // screen then shows only the Up row.
		    if( (files == null) || (files.length < 1)) {		    	
		    	mFolderInfoList.clear();
		    	return;
		    }
	        
	        if(files.length > 1) {
	        	// File sorts by path string and is case-sensitive on Android, so "B.txt" comes
	        	// before "a.txt".
	        	Arrays.sort(files);
	        }

		    // Indices into the sorted array, split by kind so that each of the two passes below
		    // keeps the sorted order within its group.
		    ArrayList<Integer> dirIndex = new ArrayList<Integer>();
		    ArrayList<Integer> fileIndex = new ArrayList<Integer>();
	        // Find valid folder and file.
	        for(int i = 0; i < files.length; i++) {
	        	if(files[i].isDirectory()) {
	        		dirIndex.add(i);
	        	}
	        	else {
	        		fileIndex.add(i);
	        	}
	        }
		
			// The old list is cleared only after the scan has finished.
			mFolderInfoList.clear();
				
			// Folder present ahead of file.
	        for(int i : dirIndex) {
	        	FileInfoHolder folderInfo = new FileInfoHolder();
	    	
	        	folderInfo.mName = files[i].getName();
		    	folderInfo.mIsDir = true;
	    	
	    		mFolderInfoList.add(folderInfo);
	        }
			
			for(int i : fileIndex) {
				FileInfoHolder folderInfo = new FileInfoHolder();
				
				folderInfo.mName = files[i].getName();
				folderInfo.mIsDir = false;
				
				mFolderInfoList.add(folderInfo);
			}
			
			
			dirIndex.clear();
			fileIndex.clear();
	    }
	    catch (Exception exce) {
	    	Log.e(TAG, exce.getMessage());
	    }
	}
	
	// Return specified folder when click OK button.
	private void onOk()
	{
		try {
			Intent intent = new Intent();
			// Only the folder is returned, under the "M_DIR" key; the file name is not included.
			intent.putExtra("M_DIR", mCurDir);
			
			setResult(RESULT_OK, intent);
			
			// Destroy current activity.
			finish();
		}
		catch (Exception exce) {
			Log.e(TAG, exce.getMessage());
		}
	}
	
	private void onCancel()
	{
        // Return no directory when click cancel button.
		setResult(RESULT_CANCELED);
		
		// Destroy current activity.
		finish();
	}
	
	// Click "Up" to the upper directory. Like /sdcard to /
	private void goUpFolder()
	{
		// Going up from the root is ignored.
		if(!isRootDir()) {
			// The search starts before the trailing "/": for "/sdcard/dcim/" (length 13) it
			// searches from index 11, finds k = 7 and the new folder is "/sdcard/"; from
			// "/sdcard/" it finds k = 0, giving "/".
			int k = mCurDir.lastIndexOf("/", mCurDir.length() - 2);
			// k is -1 only when no "/" comes before the trailing one, and then neither the history
			// nor the folder changes.
			if(k >= 0) {
				// Save history
				addHistory();
				mCurDir = mCurDir.substring(0, k + 1);
				updateList();
			}
		}
	}

	// Press "back" to back.
	private boolean goBackFolder()
	{
		// Returns true when a previous folder was restored; false tells onKeyDown to fall back to
		// the default back handling.
		boolean ret = false;
		
		try {
			if(!mDirHistory.isEmpty()) {
				// Popping pushes nothing, so pressing Back repeatedly walks down the history until
				// it is empty.
				mCurDir = mDirHistory.pop();
				updateList();
				ret = true;
			}
		}
		catch (EmptyStackException exce) {
			Log.e(TAG, exce.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Enters a folder entry; null and file entries are ignored, so tapping a file does nothing.
	 */
	private void goSubFolder(FileInfoHolder folderInfo)
	{
		if( (folderInfo != null) && (folderInfo.mIsDir) ) {
			//Save history, just for back event.
			addHistory();
			
			// For example, "/sdcard/" plus "Music" becomes "/sdcard/Music/", which keeps the
			// trailing "/" that goUpFolder relies on.
			mCurDir = mCurDir + folderInfo.mName + "/";
			updateList();
		}
	}

	/**
	 * Fills both member animation sets once; onCreate calls it before the first updateList.
	 */
	private void createAnimations()
	{
        
        createCascadeAnimation();
        createReverseOrderAnimation();
	}
		
	// Fade-in and slide-down animation of the list items.
    private void createCascadeAnimation()
    {
        try {
            Animation animAlpha = new AlphaAnimation(0.0f, 1.0f);
            animAlpha.setDuration(100);
            mCascadeAnimSet.addAnimation(animAlpha);
            // Moves each item from one own height above (relative Y -1.0) into place over 150 ms,
            // while the alpha animation fades it in over 100 ms.
            Animation animTras = 
                new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                       Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animTras.setDuration(150);
            mCascadeAnimSet.addAnimation(animTras);
    	}
    	catch (Exception exce) {
        	Log.e(TAG, exce.getMessage());
    	}
    }
    
    // Come-out order of items of the list.
    private void createReverseOrderAnimation()
    {
    	try {
            // Slides each item in from one own width to the left (relative X -1.0) over 150 ms.
            Animation animTras = 
                new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                   Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animTras.setDuration(150);
            mReverseOrderAnimSet.addAnimation(animTras);
    	}
    	catch (Exception exce) {
        	Log.e(TAG, exce.getMessage());
    	}
    }
    
    // Choose one animation in a given animation list randomly.
    private void addAnimations()
    {
    	// nextInt can be negative, so % 2 yields -1, 0 or 1; Math.abs turns this into 0 or 1, so
    	// the default case is never taken.
    	int id = Math.abs(getRandomNum() % 2);
    	
    	switch(id) {
    	case 0:
    		addCascadeAnimation();
    		break;
    	case 1:
    		addReverseOrderAnimation();
    		break;
    	default:
    		break;
    	}
    }
    
    // Get a random number
    private int getRandomNum()
    {
    	// A new Random is created on every call, and each call draws one int.
    	Random r = new Random();
    	return r.nextInt();
    }
    
    private void addCascadeAnimation()
    {
    	try {
            // The first refresh creates a controller with its delay; later refreshes reuse the
            // list's controller, changing the animation and order but keeping the delay it was
            // first created with.
            LayoutAnimationController controller = mListDir.getLayoutAnimation();
            if (controller == null) {
            	// The delay is a fraction of the animation's duration, so each item starts half an
            	// animation length after the previous one.
            	float delay = 0.5f;
                controller = new LayoutAnimationController(mCascadeAnimSet, delay);
            } else {
                controller.setAnimation(mCascadeAnimSet);
                controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
            }
            mListDir.setLayoutAnimation(controller);
    	}
    	catch (Exception exce) {
        	Log.e(TAG, exce.getMessage());
    	}
    }
    
    private void addReverseOrderAnimation()
    {
    	try {
            LayoutAnimationController controller = mListDir.getLayoutAnimation();
            if (controller == null) {
            	// Each item starts 0.3 of the animation's duration after the previous one; only
            	// when an existing controller is reused is its order set to reverse.
            	float delay = 0.3f;
                controller = new LayoutAnimationController(mReverseOrderAnimSet, delay);
            } else {
                controller.setAnimation(mReverseOrderAnimSet);
                controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
            }
            mListDir.setLayoutAnimation(controller);
    	}
    	catch (Exception exce) {
        	Log.e(TAG, exce.getMessage());
    	}
    }
	
	/**
	 * Returns the current folder straight away unless the file name already exists there, in which
	 * case the overwrite dialog asks first.
	 */
	private View.OnClickListener mLsnSave = new View.OnClickListener()
	{
		public void onClick(View v)
		{
            String fullpath = mCurDir + mFileName;
            File f = new File(fullpath);
            if(f.exists()) {
            	// Let user choose overwriting or not, in a dialog built for the current folder.
            	DirectoryPicker.this.removeDialog(DIALOG_OVERWRITE);
            	DirectoryPicker.this.showDialog(DIALOG_OVERWRITE);
            }
            else {
            	onOk();
            }
		}
	};
	
	private View.OnClickListener mLsnCancel = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
           onCancel();
		}
	};
		
	/**
	 * Maps a list position to mFolderInfoList: at the root, position n is entry n; elsewhere
	 * position 0 is Up and position n is entry n-1, matching PickerAdapter.getView.
	 */
	private AdapterView.OnItemClickListener mLsnListItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
		{
			try {
				if(isRootDir()) {
					// If in root directory, "Up" item is not needed to display,
					// because root directory has no upper-level directory.
					goSubFolder(mFolderInfoList.get(pos));
				} else {
					if(pos == 0) {
						// If "Up" is clicked, go to upper-level directory.
						goUpFolder();
					} else {
						// If in sub folder, pos must -1 so that it can point to correct position.
						goSubFolder(mFolderInfoList.get(pos - 1));
					}
				}
			}
			catch(Exception exce) {
				// An out-of-range position or any other exception is only logged.
				Log.e(TAG, exce.getMessage());
			}
		}
	};
	
    /**
     * Shows mFolderInfoList plus an "Up" row outside the root; it reads the activity's fields
     * directly, so it must be notified after each listFiles.
     */
    private class PickerAdapter extends BaseAdapter 
    {
    	private LayoutInflater mInflater;
    	
    	private Bitmap mFolderIcon;
    	private Bitmap mUpFolder;
    	private Bitmap mFileIcon;
    	private Bitmap mPdfIcon;
    	private Bitmap mTxtIcon;
    	private Bitmap mWordIcon;
    	private Bitmap mExcelIcon;
    	private Bitmap mPptIcon;
    	private Bitmap mMusicIcon;
    	private Bitmap mVideoIcon;
    	private Bitmap mImageIcon;
    	private Bitmap mPackageIcon;
    	   	
	    /**
	     * Decodes every icon once per adapter, so getView only assigns bitmaps that are already
	     * decoded.
	     */
	    public PickerAdapter(Context context) 
	    {  
	        mInflater = LayoutInflater.from(context);	
	        
	        Resources resources = context.getResources();
	        mFolderIcon = BitmapFactory.decodeResource(resources, R.drawable.folder);
	        mUpFolder = BitmapFactory.decodeResource(resources, R.drawable.up);
	        mFileIcon = BitmapFactory.decodeResource(resources, R.drawable.file_blank);
	        mPdfIcon = BitmapFactory.decodeResource(resources, R.drawable.file_pdf);
	        mTxtIcon = BitmapFactory.decodeResource(resources, R.drawable.file_txt);
	        mWordIcon = BitmapFactory.decodeResource(resources, R.drawable.file_word);
	        mExcelIcon = BitmapFactory.decodeResource(resources, R.drawable.file_excel);
	        mPptIcon = BitmapFactory.decodeResource(resources, R.drawable.file_powerpoint);
	        mMusicIcon = BitmapFactory.decodeResource(resources, R.drawable.file_music);
	        mVideoIcon = BitmapFactory.decodeResource(resources, R.drawable.file_video);
	        mImageIcon = BitmapFactory.decodeResource(resources, R.drawable.file_image);
	        mPackageIcon = BitmapFactory.decodeResource(resources, R.drawable.file_package);
	    }
	
	    /**
	     * For example, three entries give 4 rows in "/sdcard/" but 3 rows in "/".
	     */
	    @Override
	    public int getCount()
	    {
	    	int size = mFolderInfoList.size();
	    	
	    	// Add one for the "Up" item outside the root directory.
	    	if(isRootDir() == false) {
	    		size += 1;
	    	}
	    	
	    	return size;
	    }
	
	    /**
	     * Items are identified by position alone; the click listener looks entries up in
	     * mFolderInfoList itself.
	     */
	    @Override
	    public Object getItem(int position)
	    {
	        return position;
	    }
	
	    @Override
	    public long getItemId(int position)
	    {
	        return position;
	    }
	
	    /**
	     * Fills a row from mFolderInfoList with the same position offset as the click listener;
	     * any exception is logged and the view is returned as it stands.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	try {
	    		ViewHolder holder;
	        
	    		// New rows are inflated without a parent and tagged with a ViewHolder; recycled
	    		// rows already carry that tag, so findViewById runs only once per row.
	    		if (convertView == null) {
	    			convertView = mInflater.inflate(R.layout.directorypicker_listitem, null);        
	    			holder = new ViewHolder();
	    			holder.mIcon = (ImageView) convertView.findViewById(R.id.directorypicker_iv_icon);            
	    			holder.mName = (TextView) convertView.findViewById(R.id.directorypicker_tv_name);
	    			convertView.setTag(holder);
	    		} else {
	    			holder = (ViewHolder) convertView.getTag();
	    		}
	        
	    		if(isRootDir()) {
	    			// If in root directory, "Up" item is not needed to display,
	    			// because root directory has no upper-level directory.
	        		FileInfoHolder tmp = mFolderInfoList.get(position);
	        		if(tmp != null) {
	        			
	        			if(tmp.mIsDir) {
	        				holder.mIcon.setImageBitmap(mFolderIcon);
	        			}
	        			else {
	        				Bitmap b = selectFileIcon(tmp.mName);
	        				holder.mIcon.setImageBitmap(b);
	        			}
	        			holder.mName.setText(tmp.mName);
	        		}
	    		} else {
	    			// Outside the root, row 0 always shows the Up icon and label.
	    			if(position == 0) {
	    				// The first item is "Up".
	    				holder.mIcon.setImageBitmap(mUpFolder);
	    				holder.mName.setText(R.string.directorypicker_listview_up);
	    			} else {
	    				// If in sub folder, pos must -1 so that it can point to correct position.
	    				FileInfoHolder tmp = mFolderInfoList.get(position - 1);
	    				if(tmp != null) {
	    					if(tmp.mIsDir) {
	    						holder.mIcon.setImageBitmap(mFolderIcon);
	    					}
	    					else {
	    						Bitmap b = selectFileIcon(tmp.mName);
	    						holder.mIcon.setImageBitmap(b);
	    					}
	    					holder.mName.setText(tmp.mName);
	    				}
	    			}
	    		}
	    	}
	    	catch (Exception exce) {
	        	Log.e(TAG, exce.getMessage());
	    	}
	        
	        return convertView;
	    }
	    
	    /**
	     * Chooses an icon by the end of the name, testing the groups in order with no dot and no
	     * case check, so "Report.PDF" gets the blank icon and "mydat" gets the video icon through
	     * "dat".
	     */
	    public Bitmap selectFileIcon(String fileName)
	    {
	    	Bitmap b;
	    	
	    	if (fileName.endsWith("pdf")) {
	        	b = mPdfIcon;
	        }
	        else if (fileName.endsWith("txt")) {
	        	b = mTxtIcon;
	        }
	        else if ( (fileName.endsWith("doc")) 
	        		|| (fileName.endsWith("docx"))) {
	        	b = mWordIcon;
	        }
	        else if ( (fileName.endsWith("xls"))
	        		|| (fileName.endsWith("xlsx"))) {
	        	b = mExcelIcon;
	        }
	        else if ( (fileName.endsWith("ppt"))
	        		|| (fileName.endsWith("pptx"))) {
	        	b = mPptIcon;
	        }
	        else if ( (fileName.endsWith("zip"))
	        		|| (fileName.endsWith("rar"))
	        		|| (fileName.endsWith("apk"))) {
	        	b = mPackageIcon;
	        }
	        else if ( (fileName.endsWith("png"))
	        		|| (fileName.endsWith("jpg"))
	        		|| (fileName.endsWith("bmp"))
	        		|| (fileName.endsWith("jpeg"))
	        		|| (fileName.endsWith("gif"))) {
	        	b = mImageIcon;
	        }
	        else if ( (fileName.endsWith("mp3"))
	        		|| (fileName.endsWith("wma"))
	        		|| (fileName.endsWith("wav"))
	        		|| (fileName.endsWith("midi"))
	        		|| (fileName.endsWith("mid"))
	        		|| (fileName.endsWith("amr"))
	        		|| (fileName.endsWith("aif"))
	        		|| (fileName.endsWith("m4a"))
	        		|| (fileName.endsWith("xmf"))
	        		|| (fileName.endsWith("ogg"))) {
	        	b = mMusicIcon;
	        }
	        else if ( (fileName.endsWith("avi")) 
	        		|| (fileName.endsWith("rm"))
	        		|| (fileName.endsWith("mpeg"))
	        		|| (fileName.endsWith("mpg"))
	        		|| (fileName.endsWith("dat"))
	        		|| (fileName.endsWith("ra"))
	        		|| (fileName.endsWith("rmvb"))
	        		|| (fileName.endsWith("mov"))
	        		|| (fileName.endsWith("qt"))
	        		|| (fileName.endsWith("mp4"))
	        		|| (fileName.endsWith("3gp"))) {
	        	b = mVideoIcon;
	        }
	        else {
	        	b = mFileIcon;
	        }
	    	
	    	return b;
	    }

	    /**
	     * Cached child views of one row, stored as that row's tag.
	     */
	    private class ViewHolder 
	    {
	        ImageView mIcon;
	        TextView mName;
	    }
    }
    
    /**
     * One list entry: the bare name without its folder path, and whether the entry is a folder.
     */
    private class FileInfoHolder
    {
    	String mName;
    	boolean mIsDir;
    }
    
    /**
     * Passed to listFiles; because it accepts every name, entries whose names start with a dot are
     * listed too.
     */
    private class PickerFilter implements FilenameFilter
    {
        public boolean accept(File dir, String filename)
        {
        	// Accept all files and folders.
            return true;
        }
    }
}
