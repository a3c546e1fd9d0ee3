/*
 * Steps a FrameAnimeTexture by wall-clock time: update advances the index through each frame's
 * duration and draw sets that frame's texture before drawing. _prev marks when the current frame
 * began, with 0 meaning stopped, and _index -1 means no frame reached yet. setFrameAnimeTexture,
 * update and draw share the texture and index under this object's lock.
 */
package jp.melnerex.animation;

import javax.microedition.khronos.opengles.GL10;

public class FrameAnimeObject extends TextureObject {

	private FrameAnimeTexture			_texture		= null;
	private int							_index			= -1;
	/**
	 * Negative loops forever; 0 or 1 plays once; N plays N times, as _repeat counts down at each
	 * wrap and stops at 0.
	 */
	private int							_loopCount		= -1;
	private int							_repeat			= -1;
	private long						_prev			= 0;

	private

	FrameAnimationListener	
							_listener		= null;

	private int				_count			= 0;
	private boolean			_showFirstFrame	= false;

	private long			_now;
	private int				_textureId;

	public void setFrameAnimeTexture( FrameAnimeTexture texture, int loop, int textureId ) {
		synchronized ( this ) {
			_texture = texture;
			_textureId = textureId;
			// Clamps the index to the new texture's last frame; an empty texture sets it to -1.
			if ( _index > _texture.size() - 1 )
				_index = _texture.size() - 1;
			_loopCount = loop;
			_repeat = loop;
		}
	}

	public FrameAnimeTexture getFrameAnimeTexture(){
		return _texture;
	}

	public void setFrameAnimationListener( FrameAnimationListener listener ) {
		_listener = listener;
	}

	public void startAnime() {
		startAnime( 0 );
	}

	public void startAnime( int offset ) {
		_showFirstFrame = false;
		_repeat = _loopCount;
		// A positive offset delays the start. A negative one starts in the past: with 100 ms
		// frames, -250 makes the first update skip to frame 2.
		if ( offset <= 0 )
			_index = 0;
		else
			_index = -1;
		_prev = System.currentTimeMillis() + offset;
		_count = 0;
	}

	public void startAnime( int offset, boolean showFirstFrame ) {
		startAnime( offset );
		_showFirstFrame = showFirstFrame;
	}

	public void stop() {
		super.stop();
		_prev = 0;
	}

	public void stop( boolean goFirstFrame ) {
		stop();
		if ( goFirstFrame )
			_index = -1;

	}

	public void update() {
		
		super.update();
		if ( _prev == 0 )
			return;

		synchronized ( this ) {
			if ( _texture == null )
				return;
			if(_texture.size() <= 0 ){
				return;
			}

			_now = System.currentTimeMillis();

			if ( _now - _prev < 0 )
				return;

			if ( _index == -1 )
				_index = 0;
			// onFrameAnimationStart fires only on the first update after startAnime; frame 0's
			// change is reported on each update that finds index 0.
			if ( _index == 0 ){
				if ( 0 == _count && _listener != null )
					_listener.onFrameAnimationStart( this,_textureId);
				if ( _listener != null )
					_listener.onFrameAnimationChangeFrame( this,_textureId, _index );
				_count++;
			}
			

			int frame_diff_time = _texture.getFrame( _index ).getDistance();

			// Catches up when updates come late, advancing several frames in one call.
			while ( (_now - _prev) >= frame_diff_time ) {

				_prev += frame_diff_time;
				_index++;
				boolean isChengeFrame = true;
				if ( _index >= _texture.size() ) {
					if ( _repeat > 0 )
						_repeat--;
					if ( _repeat < 0 )
						_index = 0;
					else if ( _repeat > 0 )
						_index = 0;
					else{
						// Out of repeats: hold the last frame, clear _prev so later updates return
						// at once, report that frame and the end, then leave the loop.
						_index = _texture.size() - 1;
						_prev = 0; // stop!
					}

					int count = _repeat;
					if ( _repeat == 0 && _listener != null ){
						if(isChengeFrame){
							isChengeFrame = false;
							_listener.onFrameAnimationChangeFrame( this, _textureId,_index );
						}
						_listener.onFrameAnimationEnd( this,_textureId );
					}

					if ( count == 0 )
						break;
				}
				if ( _listener != null && isChengeFrame){
					_listener.onFrameAnimationChangeFrame( this,_textureId, _index );
					if ( _prev == 0 )
						break;
				}

				frame_diff_time = _texture.getFrame( _index ).getDistance();
			}
		}
	}

	public void draw( GL10 gl ) {

		synchronized ( this ) {
			if ( _texture != null ) {
				int index = _index;
				if ( _index == -1 ) {
					// Before the first frame nothing is drawn unless showFirstFrame was set and
					// repeats remain.
					if ( !_showFirstFrame || _repeat == 0 )
						return;
					index = 0;
				}
				setTexture( _texture.getFrame( index ).getTexture() );
				// The frame texture stays set, so isArea tests touches against the frame drawn.
				super.draw( gl );
			}
			else {
				super.draw( gl );
			}
		}
	}

	public static interface FrameAnimationListener {
		public void onFrameAnimationChangeFrame( FrameAnimeObject target,int textureId, int newInx );
		public void onFrameAnimationStart( FrameAnimeObject target ,int textureId);
		public void onFrameAnimationEnd( FrameAnimeObject target, int textureId);
	}

}
