package com.galvobex.mderadio;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen keeps while it runs, so that it can cancel it. Each lookup
 * reports to its callback from onPostExecute, on the main thread; a cancelled one reports nothing
 * (AsyncTask then calls onCancelled instead).
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
