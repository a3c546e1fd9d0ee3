/*
 * Builds a TimelineDataAnim from a JSON object. It reads name, version, vertex_seg x and y, and
 * total_time. Each entry of the timeline array gives one time window whose start and duration
 * apply to all of its vertexes items; each item names a grid vertex and a from/to offset. Any
 * missing key or wrong type throws JSONException and aborts the whole parse. Repeat and next are
 * left to TimelineReader.
 */
package jp.melnerex.meshanimation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineParser {

	/**
	 * One stateless instance serves every call to the static parse.
	 */
	private static TimelineParser _parser = new TimelineParser();
	
	private TimelineParser(){
		
	}
	
	public static TimelineDataAnim parse(JSONObject root) throws JSONException {
		return _parser.parseRoot(root);
	}
	
	private TimelineDataAnim parseRoot(JSONObject root) throws JSONException{
		JSONObject 	tempObj;
		String name 	= root.getString("name");
		String version 	= root.getString("version");
		tempObj			= root.getJSONObject("vertex_seg");
		int segX 		= tempObj.getInt("x");
		int segY 		= tempObj.getInt("y");
		int totalTime	= root.getInt("total_time");
		
		
		TimelineDataAnim data = 
				new TimelineDataAnim(name, version, segX, segY, totalTime);
		
		JSONArray jsonArray = root.getJSONArray("timeline");
		int length = jsonArray.length();
		for (int i = 0; i < length; ++i){
			tempObj = jsonArray.getJSONObject(i);
			List<VertexTransition> list = parseFrame(tempObj);
			data.addTransition(list);
		}
		
		// Sorting after every frame is added orders each vertex's list by start, whatever the
		// frame order in the JSON.
		data.sort();
		
		return data;
	}
	
	/**
	 * Every vertex in one frame shares the frame's start and duration.
	 */
	private List<VertexTransition> parseFrame(JSONObject frame) throws JSONException{
		
		JSONObject tempObj 		= frame.getJSONObject("time");
		int 	start 			= tempObj.getInt("start");
		int 	duration		= tempObj.getInt("duration");
		
		List<VertexTransition> list = new ArrayList<VertexTransition>();
		
		JSONArray jsonArray 	= frame.getJSONArray("vertexes");
		int length = jsonArray.length();
		for (int i = 0; i < length; ++i){
			tempObj = jsonArray.getJSONObject(i);
			VertexTransition vt = parseTransition(start, duration, tempObj);
			list.add(vt);
		}
		
		return list;
	}
	
	private VertexTransition parseTransition(int start, int duration, JSONObject vertex) throws JSONException{
		JSONObject 	tempObj;
		tempObj			= vertex.getJSONObject("vertex");
		int vertexX		= tempObj.getInt("x");
		int vertexY		= tempObj.getInt("y");
		JSONObject trans 	= vertex.getJSONObject("transition");

		// Offsets are read as doubles and narrowed to float.
		double fromX, fromY, toX, toY;
		tempObj			= trans.getJSONObject("from");
		fromX			= tempObj.getDouble("x");
		fromY			= tempObj.getDouble("y");
		tempObj			= trans.getJSONObject("to");
		toX 			= tempObj.getDouble("x");
		toY 			= tempObj.getDouble("y");
		
		VertexTransition vt = new VertexTransition(vertexX, vertexY, start, duration);
		vt.setTransition((float)fromX, (float)fromY, (float)toX, (float)toY);
		
		return vt;
	}
}
