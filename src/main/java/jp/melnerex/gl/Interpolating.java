package jp.melnerex.gl;

/**
 * 補間処理
 */
public interface Interpolating
{

	/**
	 * 補間点追加
	 * @param mag 補間値
	 * @param interval 補間点間隔
	 */
	void addPoint(float mag, float interval);

	/**
	 * 指定したフレームの補間値を返す
	 * @param frame 現在のフレーム
	 * @return 補間値
	 */
	float getValue(float frame);

	/**
	 * Removes every point so new points start again from time zero.
	 */
	void clearPoint();
}
