/*
 * Flips a ViewGroup between its children like cards, keeping one child visible. The public methods
 * hand off to an inner Animation that holds the entering and exiting child indices and the
 * direction. Each transition restarts that Animation on the ViewGroup. Over 500ms the group turns
 * about its vertical centre line and moves away along Z. Child visibility swaps halfway, when the
 * group is edge-on. setViewGroup must be called before any transition, and the listener receives
 * the Animation's start and end.
 */
package jp.melnerex.viewanimation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * カードのめくりアニメーション<br>
 * 
 *
 */
public class CardFlipAnimator {
	
	public interface OnCardFlipAnimationListener {
		public void onAnimationStart();
		public void onAnimationEnd();
	}
		
	private OnCardFlipAnimationListener _listener = null;
	private CardFlipAnimation _animation;
	/**
	 * Visibility given to children that are not shown; GONE unless changed.
	 */
	private int _invisibleType = View.GONE;
	
	/**
	 * コンストラクタ
	 */
	public CardFlipAnimator() {
		_animation = new CardFlipAnimation();
	}
	
	/**
	 * リスナーをセットします。
	 *
	 * @param listener リスナー
	 */
	public void setOnCardFlipEventListener(OnCardFlipAnimationListener listener) {
		_listener = listener;
	}
	
	/**
	 *　CardFlip対象のViewGroupをセットします。
	 *
	 * @param viewGroup ViewGroup
	 */
	public void setViewGroup(ViewGroup viewGroup) {
		_animation.setViewGroup(viewGroup);
	}
	
	/**
	 * Cardを遷移させます。
	 *
	 * @param index Cardのインデックス
	 * @param animation アニメーションさせるかのフラグ
	 */
	public void setIndex(int index, boolean animation) {
		_animation.setIndex(index, animation);
	}
	
	/**
	 * フリップ対象のViewを非表示にする際のステータスを設定します。
	 *
	 * @param invisibleType View.VISIBLE / View.INVISIBLE / View.GONE
	 */
	public void setInVisibleType(int invisibleType) {
		_invisibleType = invisibleType;
	}
	
	/**
	 * 次のカードに遷移させます。
	 */
	public void next() {
		_animation.next();
	}
	
	/**
	 * 前のカードに遷移させます。
	 */
	public void back() {
		_animation.back();
	}

	private class CardFlipAnimation extends Animation {
	
		private ViewGroup _viewGroup;
		private Camera _camera;
		private boolean _switchVisible = false;
		
		/**
		 * _enterInx is the child being shown, _exitInx the one being hidden.
		 */
		private int _enterInx = 1;
		private int _exitInx = 0;

		private boolean _forward = true;
		/**
		 * Peak Z offset, reached halfway because the offset follows sin(pi*t).
		 */
		private float _positnionZ = 150;

		public CardFlipAnimation () {
			
			setDuration(500);
            setFillAfter(true);
            setInterpolator(new AccelerateDecelerateInterpolator());
            
            setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
					if (_listener != null) _listener.onAnimationStart();
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					if (_listener != null) _listener.onAnimationEnd();
				}
			});
                
		}
		
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The Camera is created here because initialize runs before any applyTransformation
			// call.
			_camera = new Camera();
		}

        @Override 
        protected void applyTransformation (float interpolatedTime, Transformation t) {
    		
        	double cycle = (Math.PI * interpolatedTime);
                
        	// Degree is 180*t: 45 at t=0.25, 90 at t=0.5 (minus 180 gives -90), and 0 at t=1, so
        	// the entering child ends unmirrored.
        	float degree = (float) ( (180.0 * cycle) / Math.PI );
        	
        	if (interpolatedTime >= 0.5f) {
        		degree -= 180.f;
        		// 入れ替え
        		if (!_switchVisible) {
        			// Ensures the swap happens only once per run; next, back and setIndex reset
        			// this flag.
        			_switchVisible = true;
        			_viewGroup.getChildAt(_enterInx).setVisibility(View.VISIBLE);
        			_viewGroup.getChildAt(_exitInx).setVisibility(_invisibleType);
        		}
        	}
        	
        	// back turns the rotation the other way.
        	if (!_forward) degree = -degree;
        	
        	Matrix matrix = t.getMatrix();
        	_camera.save();
        	// The Z offset is 0 at both ends and 150 at t=0.5.
        	_camera.translate(0.0f, 0.0f, (float) (_positnionZ * Math.sin(cycle)) );
        	_camera.rotateY(degree);
        	_camera.getMatrix(matrix);
        	_camera.restore();
        	// 回転軸をView中央に移動
			float ox = _viewGroup.getWidth() / 2;
			float oy = _viewGroup.getHeight() / 2;
			// Moves the pivot from the top-left corner to the group's centre.
			matrix.preTranslate(-ox, -oy);
			matrix.postTranslate(ox, oy);
        }

		public void setViewGroup(ViewGroup viewGroup) {
			_viewGroup = viewGroup;
			
			// view切替
			_enterInx = 0;
		}

		public void setIndex(int index, boolean animation) {
			
			if (animation) {
				// The animated path always turns forward; the previous entering child becomes the
				// exiting one.
				_exitInx = _enterInx;
				_enterInx = index;
				
				_forward = true;
				_switchVisible = false;
				
				startAnimation();
				
			} else {
				// Without animation, visibility is set directly and _exitInx is not updated.
				_enterInx = index;

				for (int i=0; i<_viewGroup.getChildCount(); i++) {
					View v = _viewGroup.getChildAt(i);
					if (i==index) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(_invisibleType);
					}
				}
			}
		}
		
		public void next() {
			int num = _viewGroup.getChildCount();
			_exitInx = _enterInx;
			_enterInx = _enterInx + 1;
			// Wraps around: with 3 children, index 2 goes to 0; with none, the modulo throws
			// ArithmeticException.
			_enterInx = _enterInx % num;
			
			_forward = true;
			_switchVisible = false;
			startAnimation();
		}

		public void back() {
			int num = _viewGroup.getChildCount();
			_exitInx = _enterInx;
			// Adding num keeps the value non-negative: index 0 with 3 children gives (0-1+3)%3 =
			// 2.
			_enterInx = _enterInx - 1 + num;
			_enterInx = _enterInx % num;
			
			_forward = false;
			_switchVisible = false;
			startAnimation();
		}

		private void startAnimation() {
			// Passes this same instance, so each transition restarts one shared Animation.
			_viewGroup.startAnimation(this);
		}

	}

}
