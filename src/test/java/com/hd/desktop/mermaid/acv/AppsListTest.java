/*
 * Runs AcvAppsList2 against a TestServer rule whose apps.txt lists one app per line as a
 * tab-separated name, icon file and package. The tests check that the fetched list fills the
 * database and the rows, and that each row's button depends on whether the package is installed.
 * They also check that a package broadcast refreshes the adapter, that rows wait until a database
 * write ends, and that an empty list shows the coming-soon view.
 */
package com.hd.desktop.mermaid.acv;

import static com.hd.desktop.mermaid.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.desktop.mermaid.AppUnit;
import com.hd.desktop.mermaid.MyDatabase;
import com.hd.desktop.mermaid.R;
import com.hd.desktop.mermaid.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppsListTest {
	@Rule
	public TestServer server = new TestServer();

	/**
	 * A fresh row view from the adapter, built as the list would build it.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static Drawable image(View row, int id) {
		return ((ImageView) row.findViewById(id)).getDrawable();
	}

	@Test
	public void listsTheServersApps() throws Exception {
		Files.write(new File(server.getRoot(), "apps.txt").toPath(),
				"Weather\tweather.png\tcom.example.weather\nNotes\tnotes.png\tcom.example.notes\n".getBytes());
		new File(server.getRoot(), "icons").mkdirs();
		// JPEG data under .png names; the widths 30 and 31 tell the two icons apart.
		TestServer.jpeg(new File(server.getRoot(), "icons/weather.png"), 30, 30);
		TestServer.jpeg(new File(server.getRoot(), "icons/notes.png"), 31, 31);
		// Removes cached icons so that both are fetched from the server.
		new File(TestServer.CACHE + "weather.appicon").delete();
		new File(TestServer.CACHE + "notes.appicon").delete();
		// Notes is installed, with a launcher activity.
		ComponentName notesMain = new ComponentName("com.example.notes", "com.example.notes.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<AcvAppsList2> controller = Robolectric.buildActivity(AcvAppsList2.class).setup();
		AcvAppsList2 apps = controller.get();
		shadowOf(apps.getPackageManager()).addActivityIfNotPresent(notesMain);
		shadowOf(apps.getPackageManager()).addIntentFilterForActivity(notesMain, launcher);

		ListView list = apps.findViewById(R.id.appsList);
		// Rows appear only after the background fetch, so the test waits for them.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The coming-soon view stays hidden once the list has rows.
		assertEquals(View.GONE, apps.findViewById(R.id.comingsoon).getVisibility());
		// The fetched apps were also written to the database.
		MyDatabase db = new MyDatabase(apps);
		AppUnit weather = new AppUnit();
		weather.appPKGName = "com.example.weather";
		Cursor cursor = db.query(weather);
		assertTrue(cursor.moveToFirst());
		assertEquals("Weather", cursor.getString(cursor.getColumnIndex("name")));
		cursor.close();
		db.close();

		assertEquals("Weather", ((TextView) row(list, 0).findViewById(R.id.appName)).getText().toString());
		// Weather has no installed package, so its button shows download, while Notes shows open.
		assertEquals(R.drawable.download, shadowOf(image(row(list, 0), R.id.installedButton)).getCreatedFromResId());
		assertEquals(R.drawable.open, shadowOf(image(row(list, 1), R.id.installedButton)).getCreatedFromResId());
		// Icons arrive asynchronously, so the rows are rebuilt until both have one.
		waitFor(() -> image(row(list, 0), R.id.appIcon) != null && image(row(list, 1), R.id.appIcon) != null);
		// A width of 31 pixels marks the Notes icon in row 1.
		assertEquals(31, ((BitmapDrawable) image(row(list, 1), R.id.appIcon)).getBitmap().getWidth());

		row(list, 0).findViewById(R.id.installedButton).performClick();
		Intent market = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Download opens a market details link for the package.
		assertEquals(Uri.parse("market://details?id=com.example.weather"), market.getData());
		row(list, 1).findViewById(R.id.installedButton).performClick();
		// Open starts the package's launcher activity.
		assertEquals(notesMain, shadowOf(apps).getNextStartedActivity().getComponent());

		AtomicInteger refreshes = new AtomicInteger();
		// Counts adapter notifications to see that the broadcast refreshes the list once.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes.incrementAndGet();
			}
		});
		// Android hands the receiver the activity that registered it; Robolectric hands it its base
		// context, so the test delivers the broadcast as Android does.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather"));
		// The receiver is registered for package-added broadcasts.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added).contains(apps.receiver));
		apps.receiver.onReceive(apps, added);
		// Exactly one change notification for the broadcast.
		assertEquals(1, refreshes.get());

		controller.destroy();
		// Destroying the activity unregisters the receiver.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added).contains(apps.receiver));
	}

	@Test
	public void listChangesOnlyWhenItIsTold() throws Exception {
		Files.write(new File(server.getRoot(), "apps.txt").toPath(), "Weather\tweather.png\tcom.example.weather\n".getBytes());
		// Another writer holds the table, so the sync waits after the list has been read.
		new MyDatabase(RuntimeEnvironment.getApplication()).close();
		SQLiteDatabase writer = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("com.hd.desktop.mermaid").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// The open transaction holds the database's write lock.
		writer.beginTransaction();
		AcvAppsList2 apps = Robolectric.buildActivity(AcvAppsList2.class).setup().get();
		ListView list = apps.findViewById(R.id.appsList);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// A second after launch the list is still empty, because it waits for the database write.
		assertEquals(0, list.getAdapter().getCount());
		// Ending the transaction releases the lock, and the row follows.
		writer.endTransaction();
		writer.close();
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void emptyListShowsComingSoon() throws Exception {
		// An empty apps.txt gives a list with no apps.
		new File(server.getRoot(), "apps.txt").createNewFile();
		AcvAppsList2 apps = Robolectric.buildActivity(AcvAppsList2.class).setup().get();
		waitFor(() -> apps.findViewById(R.id.comingsoon).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) apps.findViewById(R.id.appsList)).getAdapter().getCount());
	}
}
