package com.larvalabs.flow.favorites;

import android.content.Context;
import android.util.Log;

/**
 * Use this class to create a "fire and forget" type async request for the user's
 * current Launcher favorites.  Simply implement {@link FavoritesCallback}.
 * 
 * 
 */
public class FavoritesLoader {

	private static final String TAG = FavoritesLoader.class.getSimpleName();
	
	public interface FavoritesCallback {
		
		/**
		 * Invoked when the request for a user's favorites completes successfully.
		 * @param favorites A representation of the current state of the favorites.
		 */
		void onLoadFinished(Favorites favorites);
	}

	private Context mContext;
	private FavoritesCallback mCallback;

	
	/**
	 * Use this constructor to create a request for a user's favorites.
	 * @param context Pass in a valid context.
	 */
	public FavoritesLoader(Context context) {
		mContext = context;
	}
	
	/**
	 * Invoke this method to obtain the user's favorites.  On success the 
	 * callback's {@link FavoritesCallback#onLoadFinished(Favorites)} will 
	 * be invoked.
	 * @param callback You must pass in valid callback.
	 */
	public void load(final FavoritesCallback callback) {
		mCallback = callback;
		new FavoritesAsyncTask<Favorites>() {

			@Override
			protected Favorites onRun() {
				return load();
			}

			@Override
			protected void onSuccess(Favorites obj) {
				if (obj != null) {
					callback.onLoadFinished(obj);
				}
			}
		}.execute();
	}
	
	/**
	 * Invoke this method from a background thread to obtain the user's favorites synchronously.
	 * @return The user's current favorites.
	 */
	public Favorites load() {

		final String authority = Favorites.getLauncherAuthority(mContext);
		// A different authority only logs a warning; loading still proceeds with it. A null
		// authority makes FavoritesRunnable abort with an empty result.
		if(!"com.android.launcher2.settings".equals(authority)) {
			Log.w(TAG, "Launcher Authority: " + authority +
					", expected com.android.launcher2.settings");
		}
		FavoritesRunnable favRunnable = new FavoritesRunnable(mContext, authority);
		favRunnable.run();
		return favRunnable.getFavorites();
	}
	
}
