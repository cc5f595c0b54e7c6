package db.sqlite;

import android.database.sqlite.SQLiteStatement;

public class SqlStatement extends SqlProgram {

  public final SQLiteStatement statement;

  /**
   * Delegate constructor.
   * @param statement Internal statement object.
   */
  public SqlStatement(SQLiteStatement statement) {
    super(statement);
    this.statement = statement;
  }

  /**
   * Run SQL statement.
   */
  public int executeUpdateDelete() {
    // Returns the number of rows changed by an UPDATE or DELETE statement.
    return statement.executeUpdateDelete();
  }
}
