/*
 * Loads a timeline by name through a caller-supplied byte source, adding .json when the name lacks
 * it. It follows next_json recursively, so the returned timeline arrives with its whole chain
 * linked.
 */
package jp.melnerex.meshanimation;

import org.json.JSONObject;

public class TimelineReader {

	private OnFileReaderListener _readerListener = null;
	
	public TimelineReader(OnFileReaderListener eventHandler){
		_readerListener = eventHandler;
	}
	
	public TimelineDataAnim read(String name) throws Exception{
		if (!name.endsWith(".json")){
			name += ".json";
		}
		
		byte[] bytes = _readerListener.onReadFile(name);
		// Decoded with the platform default charset.
		String jsonString = new String(bytes);
		JSONObject json = new JSONObject(jsonString);
		// is_repeat is required; only the value 1 counts as repeating.
		int isRepeat = json.getInt("is_repeat");
		TimelineDataAnim next = null;
		if (!json.isNull("next_json")){
			String nextFile = json.getString("next_json");
			if (nextFile.length() > 0){
				// The next file is read before this one is parsed, and an empty name ends the
				// chain.
				next = read(nextFile);
			}
		}
		
		TimelineDataAnim data = TimelineParser.parse(json);
		data.setRepeat(isRepeat == 1);
		data.setNext(next);
		
		return data;
	}
	
	public interface OnFileReaderListener {
		byte[] onReadFile(String name) throws Exception;
	}
}
