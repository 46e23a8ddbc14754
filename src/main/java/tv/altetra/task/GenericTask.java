/*
 * Forwards each AsyncTask stage to an optional TaskListener, passing the task itself so that one
 * listener can serve several tasks. The work runs in _doInBackground; AsyncTask runs the other
 * callbacks on the main thread.
 */
package tv.altetra.task;

import android.os.AsyncTask;

/**
 * An AsyncTask whose stages are reported to a TaskListener; subclasses do their work in
 * _doInBackground.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {
    private TaskListener mListener;

    protected abstract TaskResult _doInBackground(TaskParams... params);

    /**
     * Set the listener before execute, or onPreExecute goes unreported; with no listener, every
     * stage is dropped.
     */
    public void setListener(TaskListener listener) {
        mListener = listener;
    }

    @Override
    protected TaskResult doInBackground(TaskParams... params) {
        return _doInBackground(params);
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onPreExecute(this);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Only the first progress value is passed on, and a call with no values is ignored.
        if (mListener != null && values.length > 0) {
            mListener.onProgressUpdate(this, values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onCancelled(this);
        }
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        if (mListener != null) {
            mListener.onPostExecute(this, result);
        }
    }
}
