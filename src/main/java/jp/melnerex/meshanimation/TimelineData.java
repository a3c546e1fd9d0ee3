/*
 * Holds one timeline's grid size, total time and transitions grouped per vertex. Each transition
 * is filed under a string key made of its vertex coordinates, so one map entry gathers every move
 * of one vertex. sort orders each list by start time. MeshObject relies on that order to pick the
 * earliest matching transition, and it reads the vertex from the first element.
 */
package jp.melnerex.meshanimation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimelineData {

	private String 		_name;
	private String 		_version;
	private int 		_segX;
	private int 		_segY;
	private int 		_totalTime;
	
	private Map<String, List<VertexTransition>>	_vertexes;
	
	public TimelineData(String name, String version, int segX, int segY, int totalTime) {
		_name = name;
		_version = version;
		_segX = segX;
		_segY = segY;
		_totalTime = totalTime;
		_vertexes = new HashMap<String, List<VertexTransition>>();
	}
	
	public String getName(){
		return _name;
	}
	
	public String getVersion(){
		return _version;
	}
	
	public int getSegX(){
		return _segX;
	}
	
	public int getSegY(){
		return _segY;
	}
	
	public int getTotalTime(){
		return _totalTime;
	}
	
	/**
	 * Transitions for the same vertex are appended, never replaced, so one vertex can hold several
	 * timed moves.
	 */
	public void addTransition(VertexTransition vertex){
		String key = new StringBuilder()
			.append(vertex.getVertexX())
			.append(",")
			.append(vertex.getVertexY())
			.toString();
		List<VertexTransition> list;
		if (_vertexes.containsKey(key)){
			list = _vertexes.get(key);
		} else {
			list = new ArrayList<VertexTransition>();
			_vertexes.put(key, list);
		}
		list.add(vertex);
	}
	
	public void addTransition(List<VertexTransition> list){
		for (VertexTransition vertex : list){
			addTransition(vertex);
		}
	}
	
	/**
	 * Returns the live map itself, so changes made by a caller affect this timeline.
	 */
	public Map<String, List<VertexTransition>> getVertexTransitions(){
		return _vertexes;
	}
	
	/**
	 * Collections.sort is stable, so transitions with equal starts keep the order they were added
	 * in.
	 */
	public void sort(){
		TransitionComparator comparator = new TransitionComparator();
		for (Map.Entry<String, List<VertexTransition>> entry : _vertexes.entrySet()){
			Collections.sort(entry.getValue(), comparator);
		}
	}
	
	private class TransitionComparator implements Comparator<VertexTransition> {

		@Override
		public int compare(VertexTransition lhs, VertexTransition rhs) {
			return lhs.getStart() > rhs.getStart() ? 1 : (lhs.getStart() < rhs.getStart() ? -1 : 0);
		}
		
	}
}
