/*
 * Immutable pair of a queue row's _id and payload, returned by getQue and used to send and then
 * delete.
 */
package jp.melnerex.tracking;

/**
 * tracking.dbからqueueのデータを読み出した際に利用するクラス。<br>
 */
public class TrackingData {
	
	private final long _id;
	private final String _str;
	
	/**
	 * コンストラクタ
	 * @param id 
	 * @param str
	 */
	public TrackingData(long id, String str) {
		_id = id;
		_str = str;
	}

	public long getID() {
		return _id;
	}

	public String getString() {
		return _str;
	}
	
}
