package task;

import java.util.Calendar;

/**
 * Work run in the background, with its result delivered afterwards.
 */
public interface AsyncTaskCallback {
    Object doInBackground(Object... params);

    void onPostExecute(Object result, Calendar resultTime);
}
