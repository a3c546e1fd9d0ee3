/*
 * Adds a link to the timeline that plays after this one and a flag for endless looping. A set link
 * wins over the flag when MeshObject reaches the end.
 */
package jp.melnerex.meshanimation;

public class TimelineDataAnim extends TimelineData {

	private TimelineDataAnim _nextTimelineData  = null;
	private boolean			 _repeat		= false;
	
	public TimelineDataAnim(String name, String version, int segX, int segY,
			int totalTime) {
		super(name, version, segX, segY, totalTime);
	}

	public void setNext(TimelineDataAnim data){
		_nextTimelineData = data;
	}

	public TimelineDataAnim getNext(){
		return _nextTimelineData;
	}

	public void setRepeat(boolean repeat){
		_repeat = repeat;
	}
	
	public boolean isRepeat(){
		return _repeat;
	}
}
