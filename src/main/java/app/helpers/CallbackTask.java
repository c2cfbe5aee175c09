/*
 * Adapts AsyncTask to a TaskCallback: start runs before execution on the main thread,
 * runInBackground runs on the worker thread, and onFinished runs afterwards with the same array
 * passed to execute.
 */
package app.helpers;

import android.content.Context;
import android.os.AsyncTask;

public class CallbackTask extends AsyncTask<Object, Object[], Object[]> {
    private TaskCallback callback;

    public CallbackTask(Context context, TaskCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected Object[] doInBackground(Object... params) {
        this.callback.runInBackground(params);
        return params;
    }

    @Override
    protected void onPostExecute(Object[] objects) {
        super.onPostExecute(objects);
        this.callback.onFinished(objects);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.callback.start();
    }
}
