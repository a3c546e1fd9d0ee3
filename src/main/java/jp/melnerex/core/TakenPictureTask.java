/*
 * AsyncTask taking Integer parameters and progress and yielding a Boolean; its background step
 * returns null.
 */
package jp.melnerex.core;

import android.os.AsyncTask;

public class TakenPictureTask extends AsyncTask<Integer, Integer, Boolean>{
	
	@Override
	protected Boolean doInBackground(Integer... params) {
		return null;
	}
	

}
