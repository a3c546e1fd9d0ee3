/*
 * Keeps an ordered, lock-guarded list of texture frames, each with its display duration, for
 * FrameAnimeObject to step through.
 */
package jp.melnerex.animation;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.gl.Texture;

public class FrameAnimeTexture {

	private ArrayList<TextureFrame> _frames = new ArrayList<TextureFrame>();

	public void addFrame( Texture t, int dist ) {
		synchronized ( this ) {
			TextureFrame frame = new TextureFrame( t, dist );
			_frames.add( frame );
		}
	}

	/**
	 * Deletes each frame's GL texture before emptying the list, so it needs the GL context that
	 * owns them.
	 */
	public void clear( GL10 gl ) {
		synchronized ( this ) {
			int s = _frames.size();
			for ( int i = 0; i < s; i++ ) {
				Texture.delete( gl, _frames.get( i ).getTexture().getTextureID() );
			}
			_frames.clear();
		}
	}

	public TextureFrame getFrame( int index ) {
		synchronized ( this ) {
			return _frames.get( index );
		}
	}

	public int size() {
		synchronized ( this ) {
			return _frames.size();
		}
	}
}
