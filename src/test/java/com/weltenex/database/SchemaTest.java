package com.weltenex.database;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every table of the app's database is created in SQLite and can be queried. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SchemaTest {

	private static List<BaseContent> contents(String pkg) throws Exception {
		List<BaseContent> result = new ArrayList<BaseContent>();
		File dir = new File(SchemaTest.class.getClassLoader().getResource(pkg.replace('.', '/')).toURI());
		for (String name : dir.list()) {
			if (name.endsWith(".class") && !name.contains("$")) {
				Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
				if (BaseContent.class.isAssignableFrom(c))
					result.add((BaseContent) c.newInstance());
			}
		}
		return result;
	}

	@Test
	public void everyTableAndViewIsCreated() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		List<BaseContent> all = contents("com.weltenex.database.tables");
		assertTrue(!all.isEmpty());
		for (BaseContent content : all) {
			content.setAuthority("com.weltenex.seb.providers.SEBContentProvider");
			content.onCreate(db);
		}
		for (BaseContent content : all) {
			Cursor c = db.query(content.getTableName(), null, null, null, null, null, null);
			assertTrue(content.getTableName(), c.getColumnCount() > 0);
			c.close();
		}
	}
}
