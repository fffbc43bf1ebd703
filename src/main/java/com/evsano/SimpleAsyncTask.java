/*
 * Adapts AsyncTask to two no-argument hooks: doInBackground() runs on the worker thread, then
 * doInMainThread() runs on the UI thread once that work returns.
 */
package com.evsano;

import android.os.AsyncTask;

public abstract class SimpleAsyncTask extends AsyncTask<Void, Object, Void> {

    public abstract void doInBackground();

    @Override
    protected Void doInBackground(Void... params) {
        doInBackground();
        return null;
    }

    public abstract void doInMainThread();

    @Override
    protected void onPostExecute(Void result) {
        doInMainThread();
    }

}
