/*
 * Copies files in the background from consecutive source and destination pairs in params,
 * publishing (done, total) progress; an odd trailing name is ignored. Returns the first exception,
 * skipping the remaining pairs, or null on success.
 */
package jp.melnerex.core;

import android.os.AsyncTask;

/***
 * パラメータは「元ファイル名、保存ファイル名、元ファイル名、保存ファイル名、...」
 * の形式で渡して下さい。
 */
public class FileSaveTask extends AsyncTask<String, Integer, Exception> {
	
	@Override
	protected Exception doInBackground(String... params) {
		publishProgress(0, 100);
		try {
			int n = (params.length)/2;
			for(int i=0; i<n; i++){
				String srcFileName = params[i*2];
				String destFileName = params[i*2+1];
				Util.copy2File(srcFileName, destFileName);
				publishProgress(i+1, n);
			}
		} catch (Exception e) {
			return e;
		}
		return null;
    }
}
