/*
 * Holds one timed move of a single grid vertex: its column and row, a start and duration in
 * milliseconds of elapsed play, and from/to offsets in cell units. MeshObject interpolates
 * linearly between them. The offsets stay 0 until setTransition is called.
 */
package jp.melnerex.meshanimation;

public class VertexTransition {
	private int 	_vertexX;
	private int 	_vertexY;
	private int 	_start;
	private int 	_duration;
	
	private float	_fromX = 0;
	private float	_fromY = 0;
	private float	_toX = 0;
	private float	_toY = 0;
	
	public VertexTransition(int vertexX, int vertexY, int start, int duration) {
		_vertexX 		= vertexX;
		_vertexY 		= vertexY;
		_start 			= start;
		_duration 		= duration;
	}
	
	public int getVertexX(){
		return _vertexX;
	}
	
	public int getVertexY(){
		return _vertexY;
	}
	
	public int getStart(){
		return _start;
	}
	
	public int getDuration(){
		return _duration;
	}
	
	public void setTransition(float fromX, float fromY, float toX, float toY){
		_fromX = fromX;
		_fromY = fromY;
		_toX = toX;
		_toY = toY;
	}
	
	public float getFromX(){
		return _fromX;
	}
	
	public float getFromY(){
		return _fromY;
	}

	public float getToX(){
		return _toX;
	}
	
	public float getToY(){
		return _toY;
	}
}
