/*
 * Opens the drug database from a file path kept in preferences rather than from the helper's own
 * database name, through one shared process-wide helper instance. getReadableDatabase and
 * getWritableDatabase both read that path, throw NoDatabaseException when it is empty, and reuse
 * or replace the single cached handle in drugDatabase; closeDatabase closes whatever that handle
 * currently is.
 */
package com.jalleno.lib.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalleno.lib.android.models.exceptions.NoDatabaseException;
import com.jalleno.lib.android.utils.PreferencesUtils;

/**
 * Helper to open drug database;
 */
public class DrugsDbOpenHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "DrugsDatabase.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Created by the first getInstance call and kept for the process, together with the Context
	 * given that first time.
	 */
	private static DrugsDbOpenHelper drugsDbOpenHelper;
	private final Context context;
	private SQLiteDatabase drugDatabase;

	/**
	 * Closes the drug database if it is open.
	 */
	public static void closeDatabase(String callerTag, Context context) {
		try {
			// If no handle is open this opens a read-only one just to close it; an unset path
			// raises NoDatabaseException, which is ignored, so closing without a database does
			// nothing.
			SQLiteDatabase db = getInstance(context).getReadableDatabase();
			if (db != null && db.isOpen()) {
				db.close();
			}
		} catch (NoDatabaseException ignored) {
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Access to a single instance of this database helper
	 */
	public static DrugsDbOpenHelper getInstance(Context context) {
		if (drugsDbOpenHelper == null) {
			drugsDbOpenHelper = new DrugsDbOpenHelper(context);
		}
		return drugsDbOpenHelper;
	}

	private DrugsDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Creates no tables; both getters open the file straight from the stored path and don't call
	 * the base helper, so these callbacks are not reached through them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Read on every call, so a changed stored location takes effect the next time a handle has
		// to be opened; an already open handle is still returned as is.
		final String databaseLocation = PreferencesUtils.getDrugDatabaseLocation(context);

		if (TextUtils.isEmpty(databaseLocation)) {
			throw new NoDatabaseException();
		}

		// Read and write share this one handle until it is closed; a read-only one is opened again
		// for writing by getWritableDatabase.
		if (drugDatabase == null || !drugDatabase.isOpen()) {
			drugDatabase = SQLiteDatabase.openDatabase(databaseLocation, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		}
		return drugDatabase;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		final String databaseLocation = PreferencesUtils.getDrugDatabaseLocation(context);

		if (TextUtils.isEmpty(databaseLocation)) {
			throw new NoDatabaseException();
		}

		if (drugDatabase == null || !drugDatabase.isOpen() || drugDatabase.isReadOnly()) {
			drugDatabase = SQLiteDatabase.openDatabase(databaseLocation, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
		}
		return drugDatabase;
	}

}
