/*
 * Describes a map cut into a 6 by 4 grid of tiles, each SIZE = 256 on a side, and lists the
 * drawable resource for every tile.
 */
package jp.melnerex.core;

import jp.melnerex.R;

public class LandMap {

  static public final int SIZE = 256;
  static public final int X_NUM = 6;
  static public final int Y_NUM = 4;

  /**
   * Ordered by the digit after l, then by the digit after y, so l2y1 sits at index 2*4+1 = 9.
   */
  public static final int IMAGES[] = {
      R.drawable.l0y0,
      R.drawable.l0y1,
      R.drawable.l0y2,
      R.drawable.l0y3,

      R.drawable.l1y0,
      R.drawable.l1y1,
      R.drawable.l1y2,
      R.drawable.l1y3,

      R.drawable.l2y0,
      R.drawable.l2y1,
      R.drawable.l2y2,
      R.drawable.l2y3,

      R.drawable.l3y0,
      R.drawable.l3y1,
      R.drawable.l3y2,
      R.drawable.l3y3,

      R.drawable.l4y0,
      R.drawable.l4y1,
      R.drawable.l4y2,
      R.drawable.l4y3,

      R.drawable.l5y0,
      R.drawable.l5y1,
      R.drawable.l5y2,
      R.drawable.l5y3,
  };
}
