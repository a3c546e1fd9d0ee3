/*
 * Moves one float value along a Locus over time. start() records a start time, and update(curTime)
 * is called each frame to compute elapsed time, sample the Locus and fire the start and end
 * listener callbacks. Nothing happens until both setLocus and start have been called. Fields are
 * read and written while holding the object's lock, but the end callback, the repeat re-update and
 * stop() run after the lock is released.
 */
package jp.melnerex.animation;

/*!
 軌跡アニメーションクラス
 @note
 ・アニメーションの詳細なイベントが必要な場合は LocusAnimationListener を追加
 */
public class LocusAnimation {
	public interface LocusAnimationListener {
		/*!
		 アニメーションの start
		 */
		public void onLocusAnimationStart(LocusAnimation locusAnimation, int userId);
		/*!
		 アニメーションの end
		 */
		public void onLocusAnimationEnd(LocusAnimation locusAnimation, int userId);
	};
	
	
	/*! UserId */
	private int _id = 0;
	/*! 軌跡 */
	private Locus _locus = null;
	/*! 開始時間 */
	private long _startTime = -1;
	/*! delta時間 */
	private long _dTime = 0;
	/*! 現在の値 */
	private float _value = 0;
	/*! 開始待ち状態 */
	private boolean _starting = false;
	/*! アニメーションのリピート */
	private boolean _repeat = false;
	/*! リスナー */
	private LocusAnimationListener _listener = null;
	
	
	/**
	 コンストラクタ
	 */
	public LocusAnimation() {
		
	}
	
	
	/**
	 軌跡をセットする
	 @param locus 軌跡
	 @param userId ユーザーID
	 */
	public void setLocus(Locus locus, int userId) {
		synchronized (this) {
			_locus = locus;
			_id = userId;
		}
	}
	
	/**
	 リスナーを設定
	 */
	public void setLocusAnimationListener(LocusAnimationListener listener) {
		_listener = listener;
	}

	
	/**
	 Update
	 @param curTime 現在時間
	 */
	public void update(long curTime) {
		boolean finished = false;
		synchronized (this) {
			if (_locus == null) {
				return;
			}
			// A start time of -1 means never started or stopped, so the value stays frozen.
			if (_startTime == -1) {
				return;
			}
			// 現在の値を取得
			_dTime = curTime - _startTime;
			
			// アニメーションスタート
			if (_dTime >= 0) {
				// Fires only once per start(). With a delayed start, earlier updates see a
				// negative _dTime and still pass it to getValue below.
				if (_starting) {
					_starting = false;
					if (_listener != null) {
						_listener.onLocusAnimationStart(this, _id);
					}
				}
			}
			
			// アニメーション更新
			if (_dTime >= _locus.getMax()) {
				finished = true;
				_value = _locus.getValue(_locus.getMax());
				if (_repeat) {
					/// 着地点はstartTimeがずれないようにする
					_dTime = (long)(_dTime - _locus.getMax());
					// Wraps the overshoot back into one period. For example, with max 1000 and
					// dTime 2500 it becomes 500, and startTime becomes curTime - 500, keeping the
					// cycle phase.
					while (_dTime >= _locus.getMax()) {
						_dTime = (long)(_dTime - _locus.getMax());
					}
					_startTime = curTime - _dTime;
				} else {
					// Zeroing _dTime makes the next start() begin fresh instead of resuming.
					reset();
				}
			} else {
				_value = _locus.getValue(_dTime);
			}
		}
		
		// アニメーション終了通知
		if (finished) {
			if (_listener != null) {
				_listener.onLocusAnimationEnd(this, _id);
			}
			if (_repeat) {
				// Recomputes the value at the wrapped phase. That phase is now below max, so this
				// call does not recurse again.
				update(curTime);
			} else {
				stop();
			}
		}
	}
	
	/**
	 アニメーションのリピート設定
	 @param flag=true:リピートさせる
	 */
	public void setRepeat(boolean flag) {
		_repeat = flag;
	}
	
	/**
	 現在の値を取得
	 */
	public float getValue() {
		synchronized (this) {
			return _value;
		}
	}
	
	/**
	 アニメーション開始
	 @param startTime 開始時間
	 */
	public void start(long startTime) {
		synchronized (this) {
			_starting = true;
			// Resumes from the last elapsed time. If stopped at 300, start(5000) stores 4700, so
			// an update at 5000 yields 300.
			_startTime = startTime - _dTime;
		}
	}
	/*!	アニメーション中止 */
	public void stop() {
		synchronized (this) {
			_starting = false;
			_startTime = -1;
		}
	}
	
	/*! 現在時間リセット */
	public void reset() {
		synchronized (this) {
			_dTime = 0;
		}
	}
}
