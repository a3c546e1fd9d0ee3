/*
 * An AsyncTask taking String parameters whose background step returns a null Exception.
 */
package jp.melnerex.core;

import android.os.AsyncTask;

public class UtilTask extends AsyncTask<String, Integer, Exception> {

	@Override
	protected Exception doInBackground(String... params) {
		return null;
	}
}
