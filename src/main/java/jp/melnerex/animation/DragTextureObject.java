/*
 * Lets a texture object be dragged: a press inside its area starts a drag, moves keep the object
 * at a fixed offset from the finger, and up or cancel sets the final position, telling a listener
 * at each step. Touch points are first converted to GL view coordinates through the GLView, and
 * events left unhandled go to TextureObject.
 */
package jp.melnerex.animation;

import android.view.MotionEvent;

import jp.melnerex.core.Debug;
import jp.melnerex.gl.GLView;

public class DragTextureObject extends TextureObject {

	private boolean			_draggable		= true;
	private boolean			_dragging		= false;

	private OnDragListener	_dragListener	= null;
	private float			_touchDx		= 0;
	private float			_touchDy		= 0;

	

	public void setDrawggable( boolean enable ) {
		_draggable = enable;
	}

	public void setOnDragListener( OnDragListener listener ) {
		_dragListener = listener;
	}

	@Override
	public boolean onTouchEvent( MotionEvent event, GLView gv ) {
		boolean handled = false;
		
		// With dragging off the event returns unhandled without reaching the base class.
		if ( _draggable == false ) return handled;

		float x = gv.toGlViewX( event.getX() );
		float y = gv.toGlViewY( event.getY() );

		Debug.log( "drag obj: touch x: "+ event.getX() +" - > "+x);
		Debug.log( "drag obj: touch y: "+ event.getY() +" - > "+y);
		
		
		boolean isArea = this.isArea( x, y );
		if ( isArea ) Debug.log("isArea("+this.getId()+("): true"));

		switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
			// up
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			Debug.log("on drag("+this.getId()+("): up/cancel"));
				if ( _dragging ) {
					Debug.log("on drag("+this.getId()+("): up/cancel isArea=true"));
					float newx = x + _touchDx;
					float newy = y + _touchDy;
					setX( newx );
					setY( newy );
					if ( _dragListener != null )
						_dragListener.onDragUp( this, newx, newy, event );
				}
				// Dragging ends on every up or cancel, and these events are never marked handled,
				// so the base class also receives them.
				_dragging = false;
				break;

			case MotionEvent.ACTION_DOWN:
				if ( isArea ) {
					Debug.log("on drag("+this.getId()+("): down"));
					handled = true;
					// down
					_dragging = true;
					// The offset stops the object jumping to the finger: an object at (100,50)
					// pressed at (110,60) gets (-10,-10), and a move to (130,80) places it at
					// (120,70).
					_touchDx = getX() - x;
					_touchDy = getY() - y;
					float newx = x + _touchDx;
					float newy = y + _touchDy;

					if ( _dragListener != null )
						_dragListener.onDragDown( this, newx, newy, event );
				}
				break;

			// drag
			case MotionEvent.ACTION_MOVE:
				if ( _dragging ) {
					handled = true;
					float newx = x + _touchDx;
					float newy = y + _touchDy;
					setX( newx );
					setY( newy );
					if ( _dragListener != null )
						_dragListener.onDragMove( this, newx, newy, event );
				}
				break;

			default:
				break;
		}
		
		if ( !handled )
			handled = super.onTouchEvent(event, gv);
		
		return handled;
	}

	public interface OnDragListener {
		void onDragDown( DragTextureObject target, float x, float y, MotionEvent e );
		void onDragMove( DragTextureObject target, float x, float y, MotionEvent e );
		void onDragUp( DragTextureObject target, float x, float y, MotionEvent e );
	}
}
