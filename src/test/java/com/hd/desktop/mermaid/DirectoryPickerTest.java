/*
 * Drives DirectoryPicker under Robolectric over a temporary folder that holds C_dir, b_dir with
 * inner, and a.txt. Each test starts the picker at that folder through its preference, with "aaa"
 * as the file name to save. The tests check the listing order, navigation, the back key's history
 * and the result each button returns.
 */
package com.hd.desktop.mermaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	String root;
	DirectoryPicker picker;
	ListView list;

	@Before
	public void setUp() throws Exception {
		// Creates b_dir and b_dir/inner, so b_dir has one entry to show.
		folder.newFolder("b_dir", "inner");
		folder.newFolder("C_dir");
		folder.newFile("a.txt");
		// The trailing slash matches the titles and M_DIR values that the picker reports.
		root = folder.getRoot().getPath() + "/";
		// The picker opens at the path stored under TAG_NAME, and every title check depends on it.
		RuntimeEnvironment.getApplication().getSharedPreferences(DirectoryPicker.PREF_INFO, 0).edit()
				.putString(DirectoryPicker.TAG_NAME, root).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryPicker.class)
				.putExtra(DirectoryPicker.FILE_NAME, "aaa");
		picker = Robolectric.buildActivity(DirectoryPicker.class, intent).setup().get();
		list = picker.findViewById(R.id.directorypicker_lv_directory);
	}

	String row(int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)
				.findViewById(R.id.directorypicker_tv_name)).getText().toString();
	}

	void back() {
		// Down then up: a full press of the back key.
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void browsesUpAndBack() {
		assertEquals(root, picker.getTitle());
		// Up plus three entries. Folders come before the file, and within folders code-point order
		// puts "C" (67) before "b" (98).
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Up", row(0));
		assertEquals("C_dir", row(1));
		assertEquals("b_dir", row(2));
		assertEquals("a.txt", row(3));

		// Clicking a file leaves the folder unchanged.
		list.performItemClick(null, 3, 3);
		assertEquals(root, picker.getTitle());
		list.performItemClick(null, 2, 2);
		assertEquals(root + "b_dir/", picker.getTitle());
		assertEquals("inner", row(1));
		list.performItemClick(null, 0, 0);
		assertEquals(root, picker.getTitle());

		// Back retraces the visited folders, not the parent: after root, b_dir, root, it goes to
		// b_dir and then root, and a third back finishes the picker.
		back();
		assertEquals(root + "b_dir/", picker.getTitle());
		back();
		assertEquals(root, picker.getTitle());
		assertFalse(picker.isFinishing());
		back();
		assertTrue(picker.isFinishing());
	}

	@Test
	public void saveReturnsTheFolder() {
		// Enters b_dir first, so the saved folder is b_dir rather than the root.
		list.performItemClick(null, 2, 2);
		picker.findViewById(R.id.directorypicker_btn_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(root + "b_dir/", shadowOf(picker).getResultIntent().getStringExtra("M_DIR"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void existingFileAsksBeforeOverwrite() throws Exception {
		// With "aaa" present in the root, saving asks first instead of finishing.
		folder.newFile("aaa");
		picker.findViewById(R.id.directorypicker_btn_save).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(root + "aaa already exists. Overwrite it?", shadowOf(dialog).getMessage().toString());
		assertFalse(picker.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work before the result is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(root, shadowOf(picker).getResultIntent().getStringExtra("M_DIR"));
	}

	@Test
	public void cancelReturnsNothing() {
		picker.findViewById(R.id.directorypicker_btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
	}
}
