/*
 * Adapts an Android SQLiteDatabase to the a_2 interface. It passes path and close straight through
 * and runs queries given either as d_2 objects or as plain SQL strings.
 */
package db.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import androidx.appcompat.widget.x_2;

import d1.a_2;
import d1.d_2;

import java.io.IOException;

public class SqlDatabase implements a_2 {

  public static final String[] EMPTY_ARGS = new String[0];

  public final SQLiteDatabase database;

  /**
   * Delegate constructor.
   * @param database Internal database object.
   */
  public SqlDatabase(SQLiteDatabase database) {
    this.database = database;
  }

  public String getPath() {
    return database.getPath();
  }

  @Override
  public void close() throws IOException {
    database.close();
  }

  /**
   * Run a query.
   */
  public Cursor query(final d_2 supportQuery) {
    // The SQL comes from supportQuery.c() with an empty argument array. The custom factory hands
    // the compiled SQLiteQuery, wrapped in SqlProgram, to supportQuery.m before building an
    // ordinary SQLiteCursor, so m runs each time a cursor is made.
    return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
      @Override
      public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String value, SQLiteQuery query) {
        supportQuery.m(new SqlProgram(query));
        return new SQLiteCursor(driver, value, query);
      }
    }, supportQuery.c(), EMPTY_ARGS, null);
  }

  /**
   * Run a raw SQL query.
   */
  public Cursor rawQuery(String supportQuery) {
    return query(new x_2(supportQuery));
  }
}
