/*
 * Runs startup loading off the UI thread. It returns null at once if OpenCV fails to initialise;
 * otherwise it loads the native library, requests a user id when none is stored, and fetches
 * config and news from the server. Either result that comes back null is replaced from the
 * downloaded file, or else from the bundled raw resource. The bundled spot list is then merged
 * into the config. Any exception in that fallback-and-merge step turns the whole result into null,
 * so callers get either a complete status or nothing. loadConfigFromLocal follows the same file
 * fallbacks without the network, and throws instead of returning null.
 */
package jp.melnerex.core;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.melnerex.R;

import org.opencv.android.OpenCVLoader;

public class BootTask extends AsyncTask<String, Void, BootStatus> {
	private Context _context;

	public BootTask(Context c) {
		_context = c;
	}

	@Override
	protected BootStatus doInBackground(String... params) {

		BootStatus _status;

		if(! OpenCVLoader.initDebug()) {
			Exception e = new Exception("open cv lib read error.");
			Debug.error(e);
			_status = null;
		}
		else {
			System.loadLibrary("melnerex");

			ConnectManager cm = new ConnectManager(_context);
			_status = null;
			ArrayList<NewsItem> newsList = null;

			String userid = PrefActivity.getUserId(_context);
			// The user id is requested only when none is stored, and a failed request is logged
			// while boot goes on.
			if (userid == null) {
				try {
					cm.connectGetUserId();
				} catch (Exception e) {
					Debug.error(e);
				}
			}

			// These two calls sit outside the try block; a null from either is filled in from
			// stored copies below.
			_status = cm.connectConfig(_context);
			newsList = cm.connectNewsList(_context);

			try {
				if(_status == null) {
					_status = readConfig(_context);
				}
				// The merge runs whether the config came from the server or from a file.
				checkNeedSpots(_status);

				if (newsList == null) {
					newsList = readNewsList(_context);
				}
				for(NewsItem n : newsList) {
					_status.addNews(n);
				}
			}
			catch (Exception e) {
				Debug.error(e);
				// Discarding the partial status makes the caller see the same null as for an
				// OpenCV failure.
				_status = null;
			}
		}
		return _status;
	}

	public static BootStatus loadConfigFromLocal(Context context) throws Exception {
		BootStatus res = readConfig(context);

		ArrayList<NewsItem> nl = readNewsList(context);
		for(NewsItem n : nl) {
			res.addNews(n);
		}

		return res;
	}

	/**
	 * For each spot in the bundled config, the first spot in s with an equal ID gets the bundled
	 * map position if its map X equals -10000, and gets the bundled locations if it has none.
	 * Bundled spots with no ID match are appended. Example: bundled A and B against s holding only
	 * A with X -10000 gives A the bundled coordinates and adds B.
	 */
	private void checkNeedSpots(BootStatus s) throws Exception {
        Debug.log("raw data ------>");
		BootStatus raw = readConfigFromRaw(_context);
		for(int i=0 ; i < raw.getSpotNum() ; ++i) {

			Spot rawspot = raw.getSpot(i);
			boolean match = false;
			for(int j=0 ; j < s.getSpotNum() ; ++j) {

				Spot spot = s.getSpot(j);
				if(rawspot.getID().equals(spot.getID())) {

                    Debug.log("id is match.");
                    Debug.log("spot server x " + spot.getMapX());
					match = true;
					if(spot.getMapX() == -10000) {
                        Debug.log("set xy = " + rawspot.getMapX() + ", " + rawspot.getMapY());
						spot.setMapXY(rawspot.getMapX(), rawspot.getMapY(), rawspot.getMapDx(), rawspot.getMapDy());
					}

					if(spot.getSpotLocationNum() == 0){
						int locationNum = rawspot.getSpotLocationNum();
						for(int k=0;k<locationNum;k++){
							spot.addSpotLocation(rawspot.getSpotLocation(k));
						}
					}

					break;
				}
			}

			if(!match) {
                Debug.log("don'y match add data. xy = " + rawspot.getMapX() + ", " + rawspot.getMapY());
				s.addSpot(rawspot);
			}
		}
        Debug.log("raw data <------");
	}

	/**
	 * The downloaded config.json is preferred over the bundled copy. If both reads fail, rtn is
	 * still null, building the String throws, and the exception reaches the caller.
	 */
	public static BootStatus readConfig(Context context) throws Exception {
		byte[] rtn = null;
		try {
			rtn = Util.readFile2Local(context, "config.json");
		} catch (Exception e) {
			Debug.log("DownloadedFile not found. " + "config.json");
		}

		if(rtn == null) {
			try {
				rtn = Util.readFile2Raw(context, R.raw.config);
			} catch (Exception e) {
				Debug.error(e);
			}
		}
		return ConnectManager.analyzeConfig(context, new String(rtn));
	}

	/**
	 * Reads only the bundled copy and ignores any downloaded file, so the merge always compares
	 * against the shipped spot data.
	 */
	private BootStatus readConfigFromRaw(Context context) throws Exception {
		byte[] rtn = null;
		try {
			rtn = Util.readFile2Raw(context, R.raw.config);
		} catch (Exception e) {
			Debug.error(e);
		}
		return ConnectManager.analyzeConfig(context, new String(rtn));
	}

	/**
	 * Same order as readConfig: the downloaded news_list.json first, then the bundled resource.
	 */
	private static ArrayList<NewsItem> readNewsList(Context context) throws Exception {
		byte[] rtn = null;
		try {
			rtn = Util.readFile2Local(context, "news_list.json");
		} catch (Exception e) {
			Debug.log("DownloadedFile not found. " + "local " + "news_list.json");
		}

		if(rtn == null) {
			try {
				rtn = Util.readFile2Raw(context, R.raw.news_list);
			} catch (Exception e) {
				Debug.error(e);
			}
		}
		return ConnectManager.analyzeNewsList(context, new String(rtn));
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		Debug.log("onProgressUpdate");
	}
}
