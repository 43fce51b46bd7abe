package com.larvalabs.flow.favorites;

import android.os.AsyncTask;

/**
 * Internal helper class used to perform blocking tasks in the background.  Overridden by 
 * particular items in explicitly defining this class to show the 
 * appropriate type. 
 * 
 */
public abstract class FavoritesAsyncTask<T> extends AsyncTask<Void,Void,T> {

	@Override
	protected final T doInBackground(Void... params) {
		return onRun();
	}
	
	@Override
	protected void onPostExecute(T result) {
		onSuccess(result);
	}

	protected abstract T onRun();
	protected abstract void onSuccess(T result);
}
