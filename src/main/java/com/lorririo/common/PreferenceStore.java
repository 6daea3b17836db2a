/*
 * Stores string key-value pairs in a "preference" table of a SQLite file, dataservice.db, in the
 * app's cache folder. The database is opened lazily once per process and shared by all instances.
 * Each instance creates the table if it is absent and keeps four SQL holders that compile a fresh
 * statement per call and close it afterwards. putValue is the only public write path: it queries
 * the key, then inserts or updates.
 */
package com.lorririo.common;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorririo.application.App;

import java.io.File;

public class PreferenceStore {

	/**
	 * Stays null until openDatabase succeeds; a failed open is retried on the next call.
	 */
	private static SQLiteDatabase database;
	private SqlStatementHolder selectStatement;
	private SqlStatementHolder updateStatement;
	private SqlStatementHolder deleteStatement;
	private SqlStatementHolder insertStatement;

	public PreferenceStore() {
		super();
		createTable();
		this.insertStatement = new SqlStatementHolder(
				"INSERT INTO preference (K,V) VALUES (?,?)");
		this.updateStatement = new SqlStatementHolder(
				"UPDATE preference SET V=? WHERE K=?");
		this.deleteStatement = new SqlStatementHolder(
				"DELETE FROM preference WHERE K=?");
		this.selectStatement = new SqlStatementHolder(
				"SELECT V FROM preference WHERE K=?");
	}

	private class SqlStatementHolder {
		private final String sql;

		public SqlStatementHolder(String sql) {
			this.sql = sql;
		}

		public SQLiteStatement compileStatement() {
			return PreferenceStore.openDatabase().compileStatement(this.sql);
		}

		public void closeStatement(SQLiteStatement statement) {
			statement.close();
		}
	}

	private String queryValue(String k) {
		String v = null;

		SQLiteDatabase db = openDatabase();
		if ((db != null) && (k != null)) {
			SQLiteStatement statement = null;
			// Each holder is its own lock, so calls of the same kind on one instance run one at a
			// time.
			synchronized (this.selectStatement) {
				try {
					statement = this.selectStatement.compileStatement();
					statement.bindString(1, k);
					// When no row matches, simpleQueryForString throws; the exception is caught,
					// so a missing key and a failed query both return null.
					v = statement.simpleQueryForString();
				} catch (Exception localException1) {
				} finally {
					if (statement != null)
						this.selectStatement.closeStatement(statement);
				}
			}
		}

		return v;
	}

	private static SQLiteDatabase openDatabase() {
		synchronized (PreferenceStore.class) {
			if (database != null) {
				return database;
			}
			File databaseFile = new File(App
					.getInstance().getCacheDir(), "dataservice.db");
			try {
				database = SQLiteDatabase.openOrCreateDatabase(databaseFile,
						null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return database;
		}
	}

	private void createTable() {
		String TABLE_NAME = "preference";
		if (openDatabase() == null) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		// K is the primary key, so inserting a key that already exists fails.
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
				.append(" (").append("K TEXT PRIMARY KEY, ").append("V TEXT")
				.append(");");

		openDatabase().execSQL(sql.toString());
	}

	private boolean updateValue(String k, String v) {
		boolean flag = false;
		if (openDatabase() == null) {
			return false;
		}

		if (k == null) {
			return false;
		}

		if (v == null) {
			return false;
		}

		SQLiteStatement stmt = null;
		synchronized (this.updateStatement) {
			try {
				stmt = this.updateStatement.compileStatement();
				stmt.bindString(1, v);
				stmt.bindString(2, k);
				// flag becomes true once execute returns, even when no row had that key.
				stmt.execute();
				flag = true;
			} catch (Exception e) {
				flag = false;
			} finally {
				if (stmt != null)
					this.updateStatement.closeStatement(stmt);
			}
		}
		return flag;
	}

	private boolean insertValue(String k, String v) {
		boolean isOk = false;
		SQLiteDatabase db = openDatabase();
		if ((db == null) || (k == null)) {
			return false;
		}

		if (v == null) {
			return false;
		}

		SQLiteStatement statement = null;
		synchronized (this.insertStatement) {
			try {
				statement = this.insertStatement.compileStatement();
				statement.bindString(1, k);
				statement.bindString(2, v);
				// executeInsert returns -1 when no row was inserted.
				long affectRowID = statement.executeInsert();
				isOk = affectRowID >= 0;
			} catch (Exception localException1) {
			} finally {
				if (statement != null)
					this.insertStatement.closeStatement(statement);
			}

		}

		return isOk;
	}

	public String getValue(String key) {
		return queryValue(key);
	}

	/**
	 * A null key or value writes nothing. If the key is absent but the insert fails, for example
	 * on a key conflict, the method falls back to an update.
	 */
	public void putValue(String key, String value) {
		if (queryValue(key) == null) {
			if (!insertValue(key, value)) {
				updateValue(key, value);
			}
		} else {
			updateValue(key, value);
		}
	}

}
