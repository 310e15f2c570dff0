/*
 * Checks MyDatabase's app table through one helper that reads a row by package name, tracing
 * inserts, a full sync, updates and deletes.
 */
package com.hd.desktop.mermaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseTest {

	static AppUnit app(String name, String pkgName, int installed) {
		AppUnit app = new AppUnit();
		app.appName = name;
		// The icon URL embeds the name, so each row string shows which app wrote it.
		app.appIconURL = "http://127.0.0.1/icons/" + name + ".png";
		app.appPKGName = pkgName;
		app.installed = installed;
		return app;
	}

	/** The stored "name:icon:installed" of pkgName, or null when no row has it. */
	static String row(MyDatabase db, String pkgName) {
		// The query gets only a package name, so this tests lookup by package.
		Cursor cursor = db.query(app(null, pkgName, 0));
		try {
			// At most one row per package.
			assertEquals(true, cursor.getCount() <= 1);
			if (!cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(cursor.getColumnIndex("name")) + ":" + cursor.getString(cursor.getColumnIndex("iconUrl"))
					+ ":" + cursor.getInt(cursor.getColumnIndex("installed"));
		} finally {
			cursor.close();
		}
	}

	@Test
	public void keepsTheAppsTable() {
		MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
		db.addApps(Arrays.asList(app("A", "com.a", 0), app("B", "com.b", 0)));
		db.addApp(app("C", "com.c", 1));
		assertEquals("C:http://127.0.0.1/icons/C.png:1", row(db, "com.c"));

		// Sync replaces the table with its list: com.a and com.c vanish, com.b is rewritten and
		// com.d is added.
		db.syncAllApps(Arrays.asList(app("B2", "com.b", 1), app("D", "com.d", 0)));
		assertNull(row(db, "com.a"));
		assertNull(row(db, "com.c"));
		assertEquals("B2:http://127.0.0.1/icons/B2.png:1", row(db, "com.b"));

		db.updateApp(app("B3", "com.b", 0));
		assertEquals("B3:http://127.0.0.1/icons/B3.png:0", row(db, "com.b"));
		// Updates change existing rows only: com.d changes, and com.e is never inserted.
		db.updateApps(Arrays.asList(app("D2", "com.d", 1), app("E", "com.e", 0)));
		assertEquals("D2:http://127.0.0.1/icons/D2.png:1", row(db, "com.d"));
		assertNull(row(db, "com.e"));

		// Deleting by package leaves the other rows in place.
		db.deleteApp(app(null, "com.b", 0));
		assertNull(row(db, "com.b"));
		assertEquals("D2:http://127.0.0.1/icons/D2.png:1", row(db, "com.d"));
		db.deleteAllApps();
		assertNull(row(db, "com.d"));
		db.close();
	}
}
