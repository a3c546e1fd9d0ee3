/*
 * Stores a 3x3 projective transform and re-derives it as a 4x4 array by solving for the homography
 * that maps the unit square's corners to where the transform sends them. getMatrix4x4 returns
 * zeros until setMatrix3x3 has run; transform applies the stored 3x3 directly. The solve builds an
 * 8x9 augmented system, and gaussian_elimination reduces it in place.
 */
package jp.melnerex.core;

public class HomographyMatrix {
	private float[] _values;
	private float[] _matrix4x4;
	
	private final static int A = 0;
	private final static int B = 1;
	private final static int C = 2;
	private final static int D = 3;
	private final static int E = 4;
	private final static int F = 5;
	private final static int G = 6;
	private final static int H = 7;
	
	public HomographyMatrix(){
		_values = new float[9];
		for(int i=0;i<_values.length;i++){
			// Identity: an entry is 1 where its row i/3 equals its column i%3.
			_values[i] = i%3==i/3 ? 1 : 0;
		}
		_matrix4x4 = new float[16];
	}
	
	public void setMatrix3x3(float[] values){
		// transform reads only indices 0 to 7 and treats the ninth coefficient as 1.
		_values = values.clone();
		
		Point2D[] src = new Point2D[]{
			new Point2D(0, 0),
			new Point2D(1, 0),
			new Point2D(1, 1),
			new Point2D(0, 1)	
		};
		Point2D[] dst = new Point2D[src.length];
		for(int i=0;i<dst.length;i++){
			dst[i] = transform(src[i]);
		}
		
		// For corners in general position the homography is unique, so the solved coefficients
		// equal values[0..7].
		findHomography(src, dst, _matrix4x4);
	}
	
	public void getMatrix4x4(float[] matrix4x4){
		System.arraycopy(_matrix4x4, 0, matrix4x4, 0, 16);
	}
	
	public Point2D transform(Point2D src){
		float x = (_values[A]*src.x + _values[B]*src.y + _values[C]);
		float y = (_values[D]*src.x + _values[E]*src.y + _values[F]);
		float h = (_values[G]*src.x + _values[H]*src.y + 1);
		// Projective divide; a zero denominator makes the coordinates infinite or NaN.
		return new Point2D(x/h, y/h);
	}
	
	

	/**
	 * 4点の対応から射影変換行列を求め、4x4行列の形でhomographyに格納します。
	 * 
	 * @param src
	 * @param dst 
	 * @param homography
	 */
	private void findHomography(Point2D[] src, Point2D[] dst, float[] homography) {
		// Eight rows of nine columns, two rows per point, for unknowns h0..h7 with h8 fixed at 1.
		// The x row encodes -h0·x - h1·y - h2 + X·(h6·x + h7·y) = -X, with -X in the last column;
		// the y row does the same with h3..h5 and Y.
		float[] P = new float[72];
		float[] aux_H;

		P[0] = -src[0].x;
		P[1] = -src[0].y;
		P[2] = -1.0F;
		P[3] = 0.0F;
		P[4] = 0.0F;
		P[5] = 0.0F;
		P[6] = src[0].x * dst[0].x;
		P[7] = src[0].y * dst[0].x;
		P[8] = -dst[0].x;
		P[9] = 0.0F;
		P[10] = 0.0F;
		P[11] = 0.0F;
		P[12] = -src[0].x;
		P[13] = -src[0].y;
		P[14] = -1.0F;
		P[15] = src[0].x * dst[0].y;
		P[16] = src[0].y * dst[0].y;
		P[17] = -dst[0].y;

		P[18] = -src[1].x;
		P[19] = -src[1].y;
		P[20] = -1.0F;
		P[21] = 0.0F;
		P[22] = 0.0F;
		P[23] = 0.0F;
		P[24] = src[1].x * dst[1].x;
		P[25] = src[1].y * dst[1].x;
		P[26] = -dst[1].x;
		P[27] = 0.0F;
		P[28] = 0.0F;
		P[29] = 0.0F;
		P[30] = -src[1].x;
		P[31] = -src[1].y;
		P[32] = -1.0F;
		P[33] = src[1].x * dst[1].y;
		P[34] = src[1].y * dst[1].y;
		P[35] = -dst[1].y;

		P[36] = -src[2].x;
		P[37] = -src[2].y;
		P[38] = -1.0F;
		P[39] = 0.0F;
		P[40] = 0.0F;
		P[41] = 0.0F;
		P[42] = src[2].x * dst[2].x;
		P[43] = src[2].y * dst[2].x;
		P[44] = -dst[2].x;
		P[45] = 0.0F;
		P[46] = 0.0F;
		P[47] = 0.0F;
		P[48] = -src[2].x;
		P[49] = -src[2].y;
		P[50] = -1.0F;
		P[51] = src[2].x * dst[2].y;
		P[52] = src[2].y * dst[2].y;
		P[53] = -dst[2].y;

		P[54] = -src[3].x;
		P[55] = -src[3].y;
		P[56] = -1.0F;
		P[57] = 0.0F;
		P[58] = 0.0F;
		P[59] = 0.0F;
		P[60] = src[3].x * dst[3].x;
		P[61] = src[3].y * dst[3].x;
		P[62] = -dst[3].x;
		P[63] = 0.0F;
		P[64] = 0.0F;
		P[65] = 0.0F;
		P[66] = -src[3].x;
		P[67] = -src[3].y;
		P[68] = -1.0F;
		P[69] = src[3].x * dst[3].y;
		P[70] = src[3].y * dst[3].y;
		P[71] = -dst[3].y;

		// The order is the column count; the row count is one less.
		gaussian_elimination(P, 9);

		// Row r's last column, index 9r+8, now holds hr. Read column-major, the columns are
		// (h0,h3,0,h6), (h1,h4,0,h7), zeros for z, and (h2,h5,0,1).
		aux_H = new float[] { P[8], P[35], 0.0F, P[62], P[17], P[44],
				0.0F, P[71], 0.0F, 0.0F, 0.0F, 0.0F, P[26],
				P[53], 0.0F, 1.0F };

		for (int i = 0; i < 16; i++)
			homography[i] = aux_H[i];

	}

	/**
	 * 1次元配列で表した行列に対してガウスの消去法を行います。
	 * 
	 * @param input
	 * @param order
	 */
	void gaussian_elimination(float[] input, int order) {
		float[] A = input;
		int order_size = order;
		int n = order;

		int i = 0;
		int j = 0;
		int m = order_size - 1;
		// Forward elimination with partial pivoting: the largest remaining entry in column j is
		// swapped up and its row divided through so the pivot is 1. A column whose pivot is zero
		// advances j only.
		while (i < m && j < n) {
			int maxi = i;
			for (int k = i + 1; k < m; k++) {
				if (Math.abs(A[k * n + j]) > Math.abs(A[maxi * n + j])) {
					maxi = k;
				}
			}
			if (A[maxi * n + j] != 0.0F) {
				if (i != maxi)
					for (int k = 0; k < n; k++) {
						float aux = A[i * n + k];
						A[i * n + k] = A[maxi * n + k];
						A[maxi * n + k] = aux;
					}
				float A_ij = A[i * n + j];
				for (int k = 0; k < n; k++) {
					A[i * n + k] = A[i * n + k] / A_ij;
				}
				for (int u = i + 1; u < m; u++) {
					float A_uj = A[u * n + j];
					for (int k = 0; k < n; k++) {
						A[u * n + k] = A[u * n + k]
								- A[i * n + k] * A_uj;
					}
				}
				i++;
			}
			j++;
		}
		// Back substitution on the right-hand column m; the last row needs none because its pivot
		// is already 1.
		for (i = m - 2; i >= 0; i--)
			for (j = i + 1; j < n - 1; j++) {
				A[i * n + m] = A[i * n + m] - A[i * n + j]
						* A[j * n + m];
			}
	}

	public class Point2D {
		public float x;
		public float y;

		public Point2D(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public void set(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
}
