package app.login;

import android.os.AsyncTask;

/**
 * Takes no parameters and publishes no progress. Only the Boolean result is typed.
 */
public abstract class AsyncBooleanTask extends AsyncTask<Void, Void, Boolean> {
  /*
   * Background task with a boolean result.
   */
}
