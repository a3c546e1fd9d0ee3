/*
 * Maps each effect type number to its display name, title and album-title string IDs, icon
 * drawable, resource URL string ID, place label and effect class instance, and keeps the ordered
 * lists of effects shown to the user. A type number is used directly as the index into the
 * parallel tables EFFECT_NAME, EFFECT_TITLES, EFFECT_ALBUM_TITLES, EFFECT_IMAGES and
 * EFFECT_RESOURCES. A separate sort index gives a position in the display list EFFECT_SORT or in
 * the park list EFFECT_PARK_SORT. The static initializer builds EFFECT_SORT from the manual order,
 * appends the hidden effects when the debug flag is set, and then derives the count fields from
 * the finished lists. Callers convert between the two index spaces with getIndex2Type and
 * getType2Index before asking for per-type data.
 */
package jp.melnerex.core;

import android.content.Context;

import jp.melnerex.R;
import jp.melnerex.effect.B01Poster;
import jp.melnerex.effect.B02NewPoster;
import jp.melnerex.effect.D01PhotoCinderella;
import jp.melnerex.effect.D02PhotoMickey;
import jp.melnerex.effect.F01;
import jp.melnerex.effect.F02;
import jp.melnerex.effect.F03;
import jp.melnerex.effect.F04;
import jp.melnerex.effect.HappinessEffect;
import jp.melnerex.effect.N01Electrical;
import jp.melnerex.effect.N02SpaceMountain;
import jp.melnerex.effect.N03AlicesTeaParty;
import jp.melnerex.effect.N04SplashMountain;
import jp.melnerex.effect.N05CrystalSkull;
import jp.melnerex.effect.N06ArielsPlayground;
import jp.melnerex.effect.N07;
import jp.melnerex.effect.N08;
import jp.melnerex.effect.N09;
import jp.melnerex.effect.N10;
import jp.melnerex.effect.N11;
import jp.melnerex.effect.N12;
import jp.melnerex.effect.N13;
import jp.melnerex.effect.N14;
import jp.melnerex.effect.P01Castle;
import jp.melnerex.effect.P02MediterraneanHarbor;
import jp.melnerex.effect.P03LandEntrance;
import jp.melnerex.effect.P04AquaSphere;
import jp.melnerex.effect.P11;
import jp.melnerex.effect.P12;
import jp.melnerex.effect.P13;
import jp.melnerex.effect.P14;
import jp.melnerex.effect.P21;
import jp.melnerex.effect.P22;
import jp.melnerex.effect.P23;
import jp.melnerex.effect.P24;
import jp.melnerex.effect.P31;
import jp.melnerex.effect.P32;
import jp.melnerex.effect.P33;
import jp.melnerex.effect.P34;
import jp.melnerex.effect.P41;
import jp.melnerex.effect.P42;
import jp.melnerex.effect.P43;
import jp.melnerex.effect.P44;
import jp.melnerex.effect.P51;
import jp.melnerex.effect.P52;
import jp.melnerex.effect.P53;
import jp.melnerex.effect.P54;
import jp.melnerex.effect.P55;

/**
 * 
 * エフェクトの種類の識別子
 * 
 */
public class EffectType {
	/**
	 * Type numbers double as row positions in every per-type table below, so they are not in
	 * declaration order here: each of 0 to 52 names exactly one row. For example, EFFECT_P13 = 24
	 * is entry 24 of EFFECT_NAME ("P13") and EFFECT_N12 = 32 is entry 32 ("N12"). A new effect
	 * must take 53 and be appended at that same position in EFFECT_RESOURCES, EFFECT_NAME,
	 * EFFECT_TITLES, EFFECT_ALBUM_TITLES and EFFECT_IMAGES, or every lookup after it shifts.
	 * EFFECT_RESOURCE_URL is a column index for getResourceId, not a type, and shares the value 0
	 * with EFFECT_P01_CASSLE.
	 */
	public static final int	// エフェクトの種類を表す数字
		EFFECT_P01_CASSLE			= 0,
		EFFECT_P02					= 1,
		EFFECT_P03_LAND_ENTRANCE	= 2,
		EFFECT_P04_SEA_ENTRANCE		= 3,
		EFFECT_P05					= 4,
		EFFECT_P06					= 5,
		EFFECT_P07					= 6,
		EFFECT_P08					= 7,
		EFFECT_P09					= 8,
		EFFECT_P10					= 9,
		EFFECT_P11					= 10,
		EFFECT_P12					= 11,
		EFFECT_P13					= 24,
		EFFECT_P14					= 25,
		EFFECT_B01_POSTER			= 12,
		EFFECT_N01_ELECTRICAL		= 13,
		EFFECT_N02_SPACEMOUNTAIN	= 14,
		EFFECT_N03_ALICES_TEAPARTY	= 15,
		EFFECT_N04_SPLASH_MOUNTAIN	= 16,
		EFFECT_N05_CRYSTALSKULL		= 17,
		EFFECT_N06_ARIEL			= 18,
		EFFECT_N08					= 19,
		EFFECT_D01					= 20,
		EFFECT_D02					= 21,
		EFFECT_N07					= 22,
		EFFECT_N09					= 23,
		EFFECT_N10					= 26,
		EFFECT_N11					= 27,
		EFFECT_N12					= 32,
		EFFECT_N13					= 37,
		EFFECT_N14					= 47,
		EFFECT_P21					= 30,
		EFFECT_P22					= 31,
		EFFECT_P23					= 28,
		EFFECT_P24					= 29,
		EFFECT_P31					= 33,
		EFFECT_P32					= 34,
		EFFECT_P33					= 35,
		EFFECT_P34					= 36,
		EFFECT_P41					= 38,
		EFFECT_P42					= 39,
		EFFECT_P43					= 40,
		EFFECT_P44					= 41,
		EFFECT_P51					= 42,
		EFFECT_P52					= 43,
		EFFECT_P53					= 44,
		EFFECT_P54					= 45,
		EFFECT_B02_NEWPOSTER		= 46,	// B02
		EFFECT_P55					= 48,
		EFFECT_F01					= 49,
		EFFECT_F02					= 50,
		EFFECT_F03					= 51,
		EFFECT_F04					= 52,
		EFFECT_RESOURCE_URL			= 0,
		EFFECT_NO					= 99999
		;

	/**
	 * Blank finals assigned once in the static initializer from list lengths. EFFECT_NUM is the
	 * size of EFFECT_SORT: 14 normally, or 35 with the debug flag (14 manual entries plus 21
	 * hidden ones). EFFECT_INVISIGLE_NUM is the size of the park list (4), EFFECT_DISNEYFILTER_NUM
	 * the size of the empty filter list (0), and EFFECT_DOCOMO_NUM the size of EFFECT_DOCOMOS (1).
	 */
	public static final int 
		EFFECT_NUM,
		EFFECT_INVISIGLE_NUM,
		EFFECT_DISNEYFILTER_NUM,
		EFFECT_DOCOMO_NUM
		;
	
	/** ドコモ向けエフェクト */
	public static final int[] EFFECT_DOCOMOS = new int[]{
		EFFECT_N14,
	};
	
	/** エフェクトのソート状態：マニュアルで表示する順序 */ 
	private static final int[] EFFECT_DEF_SORT = new int[]{
		EFFECT_P51, EFFECT_P52, EFFECT_P53, EFFECT_P54,
		EFFECT_N01_ELECTRICAL,
		EFFECT_N06_ARIEL,
		EFFECT_N02_SPACEMOUNTAIN,
		EFFECT_N03_ALICES_TEAPARTY,
		EFFECT_N04_SPLASH_MOUNTAIN,
		EFFECT_N05_CRYSTALSKULL,
		EFFECT_N07,
		EFFECT_N08,
		EFFECT_N14,
		EFFECT_N10,
	};
	
	/** エフェクトのソート状態：Duffy系 */
	private static final int[] DUFFY_EFFECTS = new int[]{
		EFFECT_F01, EFFECT_F02, EFFECT_F03, EFFECT_F04,
	};
		
	/** ポスター系エフェクト */
	private static final int[] POSTER_EFFECTS = new int[]{
	};
	
	/** ディズニー映像系フィルタ */
	public static final int[] EFFECT_SORT_DISNEYFILTER = new int[]{
	};
	
	/** エフェクトのソート状態：EFFECT_DEF_SORT + 確認用にデバッグ */ 
	private static final int[] EFFECT_SORT;
	
	/** パーク用エフェクトのソート状態 */
	public static final int[] EFFECT_PARK_SORT;
	
	/** エフェクトのデバッグ用表示エフェクト */
	private static final int[] DEBUG_INVISIBLE_EFFECTS = new int[]{
		EFFECT_P02,
		EFFECT_P11, EFFECT_P12,
		EFFECT_P21, EFFECT_P22,
		EFFECT_P13, EFFECT_P14,
		EFFECT_P03_LAND_ENTRANCE, EFFECT_P04_SEA_ENTRANCE, 
		EFFECT_P23, EFFECT_P24,
		EFFECT_P31, EFFECT_P32, EFFECT_P33, EFFECT_P34,
		EFFECT_P41, EFFECT_P42, 
		EFFECT_N09,
		EFFECT_N11,
		EFFECT_N12,
		EFFECT_N13,
	};
	
	/** エフェクトのリソースパスの文字列定義と、配列の添え字の数字(リソースURL) */
	private static final int[][] EFFECT_RESOURCES = new int[][]{
		{R.string.url_effect_resource_p01},	// effect id "P01"
		{R.string.url_effect_resource_p02},	// effect id "P02"
		{R.string.url_effect_resource_p03},	// effect id "P03"
		{R.string.url_effect_resource_p04},	// effect id "P04"
		{R.string.url_effect_resource_p04},	// effect id "P05"
		{R.string.url_effect_resource_p04},	// effect id "P06"
		{R.string.url_effect_resource_p04},	// effect id "P07"
		{R.string.url_effect_resource_p04},	// effect id "P08"
		{R.string.url_effect_resource_p04},	// effect id "P09"
		{R.string.url_effect_resource_p04},	// effect id "P10"
		{R.string.url_effect_resource_p11},	// effect id "P11"
		{R.string.url_effect_resource_p12},	// effect id "P12"
		{R.string.url_effect_resource_b01},	// effect id "B01"
		{R.string.url_effect_resource_n01},	// effect id "N01"
		{R.string.url_effect_resource_n02},	// effect id "N02"
		{R.string.url_effect_resource_n03},	// effect id "N03"
		{R.string.url_effect_resource_n04},	// effect id "N04"
		{R.string.url_effect_resource_n05},	// effect id "N05"
		{R.string.url_effect_resource_n06},	// effect id "N06"
		{R.string.url_effect_resource_n08},	// effect id "N08"
		{R.string.url_effect_resource_d01},	// effect id "D01"
		{R.string.url_effect_resource_d02},	// effect id "D02"
		{R.string.url_effect_resource_n07},	// effect id "N07"
		{R.string.url_effect_resource_n09},	// effect id "N09"
		{R.string.url_effect_resource_p13},	// effect id "P13"
		{R.string.url_effect_resource_p14},	// effect id "P14"
		{R.string.url_effect_resource_n10},	// effect id "N10"
		{R.string.url_effect_resource_n11},	// effect id "N11"
		{R.string.url_effect_resource_p23},	// effect id "P23"
		{R.string.url_effect_resource_p24},	// effect id "P24"
		{R.string.url_effect_resource_p21},	// effect id "P21"
		{R.string.url_effect_resource_p22},	// effect id "P22"
		{R.string.url_effect_resource_n12},	// effect id "N12"
		{R.string.url_effect_resource_p31},	// effect id "P31"
		{R.string.url_effect_resource_p32},	// effect id "P32"
		{R.string.url_effect_resource_p33},	// effect id "P33"
		{R.string.url_effect_resource_p34},	// effect id "P34"
		{R.string.url_effect_resource_n13},	// effect id "N13"
		{R.string.url_effect_resource_p41},	// effect id "P41"
		{R.string.url_effect_resource_p42},	// effect id "P42"
		{R.string.url_effect_resource_p43},	// effect id "P43"
		{R.string.url_effect_resource_p44},	// effect id "P44"
		{R.string.url_effect_resource_p51},	// effect id "P51"
		{R.string.url_effect_resource_p52},	// effect id "P52"
		{R.string.url_effect_resource_p53},	// effect id "P53"
		{R.string.url_effect_resource_p54},	// effect id "P54"
		{R.string.url_effect_resource_b02},	// effect id "B02"
		{R.string.url_effect_resource_n14},	// effect id "N14"
		{R.string.url_effect_resource_p55},	// effect id "P55"
		{R.string.url_effect_resource_f01},	// effect id "F01"
		{R.string.url_effect_resource_f02},	// effect id "F02"
		{R.string.url_effect_resource_f03},	// effect id "F03"
		{R.string.url_effect_resource_f04},	// effect id "F04"
	};
	
	/** エフェクト名 */
	private static final String[] EFFECT_NAME = new String[]{
		"P01", "P02","P03", "P04",
		"P05", "P06","P07", "P08", "P09", "P10",
		"P11", "P12", "B01",
		"N01", "N02", "N03", "N04",
		"N05", "N06", "N08",
		"D01", "D02",
		"N07", "N09",
		"P13", "P14",
		"N10",
		"N11",
		"P23", "P24",
		"P21", "P22",
		"N12",
		"P31", "P32", "P33", "P34",
		"N13",
		"P41", "P42", "P43", "P44",
		"P51", "P52", "P53", "P54",
		"B02",
		"N14",
		"P55",
		"F01","F02","F03","F04",
	};
	
	/** エフェクトのタイトルに使われるメッセージIDの定義 */
	private static final int[] EFFECT_TITLES = new int[]{
		// エフェクトリスト上に表示される名前。 P01, P02など。
		R.string.effect_title_p01, R.string.effect_title_p02, R.string.effect_title_p03, R.string.effect_title_p04,
		R.string.effect_title_p05, R.string.effect_title_p06, R.string.effect_title_p07, R.string.effect_title_p08,
		R.string.effect_title_p09, R.string.effect_title_p10,
		R.string.effect_title_p11, R.string.effect_title_p12,
		R.string.effect_title_b01,
		R.string.effect_title_n01,
		R.string.effect_title_n02,
		R.string.effect_title_n03,
		R.string.effect_title_n04,
		R.string.effect_title_n05,
		R.string.effect_title_n06,
		R.string.effect_title_n08,
		R.string.effect_title_d01,
		R.string.effect_title_d02,
		R.string.effect_title_n07,
		R.string.effect_title_n09,
		R.string.effect_title_p13,
		R.string.effect_title_p14,
		R.string.effect_title_n10,
		R.string.effect_title_n11,
		R.string.effect_title_p23,
		R.string.effect_title_p24,
		R.string.effect_title_p21,
		R.string.effect_title_p22,
		R.string.effect_title_n12,
		R.string.effect_title_p31,
		R.string.effect_title_p32,
		R.string.effect_title_p33,
		R.string.effect_title_p34,
		R.string.effect_title_n13,
		R.string.effect_title_p41,
		R.string.effect_title_p42,
		R.string.effect_title_p43,
		R.string.effect_title_p44,
		R.string.effect_title_p51,
		R.string.effect_title_p52,
		R.string.effect_title_p53,
		R.string.effect_title_p54,
		R.string.effect_title_b02,
		R.string.effect_title_n14,
		R.string.effect_title_p55,
		R.string.effect_title_f01,
		R.string.effect_title_f02,
		R.string.effect_title_f03,
		R.string.effect_title_f04,
	};
	
	/** エフェクトのアルバムに表示される説明文に使われるメッセージIDの定義 */
	private static final int[] EFFECT_ALBUM_TITLES = new int[]{
		R.string.effect_title_p01, R.string.effect_title_p02, R.string.effect_title_p03, R.string.effect_title_p04,
		R.string.effect_title_p05, R.string.effect_title_p06, R.string.effect_title_p07, R.string.effect_title_p08,
		R.string.effect_title_p09, R.string.effect_title_p10,
		R.string.effect_title_p11, R.string.effect_title_p12,
		R.string.effect_title_b01,
		R.string.effect_title_n01_detail,
		R.string.effect_title_n02,
		R.string.effect_title_n03,
		R.string.effect_title_n04,
		R.string.effect_title_n05_detail,
		R.string.effect_title_n06,
		R.string.effect_title_n08,
		R.string.effect_title_d01,
		R.string.effect_title_d02,
		R.string.effect_title_n07,
		R.string.effect_title_n09,
		R.string.effect_title_p13,
		R.string.effect_title_p14,
		R.string.effect_title_n10,
		R.string.effect_title_n11,
		R.string.effect_title_p23,
		R.string.effect_title_p24,
		R.string.effect_title_p21,
		R.string.effect_title_p22,
		R.string.effect_title_n12,
		R.string.effect_title_p31,
		R.string.effect_title_p32,
		R.string.effect_title_p33,
		R.string.effect_title_p34,
		R.string.effect_title_n13,
		R.string.effect_title_p41,
		R.string.effect_title_p42,
		R.string.effect_title_p43,
		R.string.effect_title_p44,
		R.string.effect_title_p51,
		R.string.effect_title_p52,
		R.string.effect_title_p53,
		R.string.effect_title_p54_detail,
		R.string.effect_title_b02,
		R.string.effect_title_n14,
		R.string.effect_title_p55,
		R.string.effect_title_f01,
		R.string.effect_title_f02,
		R.string.effect_title_f03,
		R.string.effect_title_f04,
	};

	
	
	/** パーク用のアイコンファイル */
	private static final int[] EFFECT_IMAGES_PARK = new int[]{
		R.drawable.effect_icon_p51,
		R.drawable.effect_icon_p52,
		R.drawable.effect_icon_p53,
		R.drawable.effect_icon_p54,
	};
	
	/** エフェクトのアイコン画像の定義 */
	private static final int[] EFFECT_IMAGES = new int[]{ 
		// 通常サイズ
		R.drawable.effect_icon_p01_on,			// "P01",
		R.drawable.effect_icon_p02_on,			// "P02",
		R.drawable.effect_icon_p03_on,			// "P03",
		R.drawable.effect_icon_p04_on,			// "P04",
		R.drawable.effect_icon_p01_on,			// "P05",
		R.drawable.effect_icon_p01_on,			// "P06",
		R.drawable.effect_icon_p01_on,			// "P07",
		R.drawable.effect_icon_p01_on,			// "P08",
		R.drawable.effect_icon_p01_on,			// "P09",
		R.drawable.effect_icon_p01_on,			// "P10",
		R.drawable.effect_icon_p11_on,			// "P11",
		R.drawable.effect_icon_p12_on,			// "P12",
		R.drawable.effect_icon_b01_on,			// "B01",
		R.drawable.effect_icon_n01,				// "N01",
		R.drawable.effect_icon_n02,				// "N02",
		R.drawable.effect_icon_n03,				// "N03",
		R.drawable.effect_icon_n04,				// "N04",
		R.drawable.effect_icon_n05,				// "N05",
		R.drawable.effect_icon_n06,				// "N06",
		R.drawable.effect_icon_n08,				// "N08",
		R.drawable.effect_icon_d01,				// "D01",
		R.drawable.effect_icon_d02,				// "D02",
		R.drawable.effect_icon_n07,				// "N07",
		R.drawable.effect_icon_n09,				// "N09",
		R.drawable.effect_icon_p13_on,			// "P13",
		R.drawable.effect_icon_p14_on,			// "P14",
		R.drawable.effect_icon_n10,				// "N10",
		R.drawable.effect_icon_n11,				// "N11",
		R.drawable.effect_icon_p23_on,			// "P23",
		R.drawable.effect_icon_p24_on,			// "P24",
		R.drawable.effect_icon_p21_on,			// "P21",
		R.drawable.effect_icon_p22_on,			// "P22",
		R.drawable.effect_icon_n12,				// "N12",
		R.drawable.effect_icon_p31_on,			// "P31",
		R.drawable.effect_icon_p32_on,			// "P32",
		R.drawable.effect_icon_p33_on,			// "P33",
		R.drawable.effect_icon_p34_on,			// "P34",
		R.drawable.effect_icon_n13,				// "N13",
		R.drawable.effect_icon_p41_on,			// "P41",
		R.drawable.effect_icon_p42_on,			// "P42",
		R.drawable.effect_icon_p43_on,			// "P43",
		R.drawable.effect_icon_p44_on,			// "P44",
		R.drawable.effect_icon_p51_on,			// "P51",
		R.drawable.effect_icon_p52_on,			// "P52",
		R.drawable.effect_icon_p53_on,			// "P53",
		R.drawable.effect_icon_p54_on,			// "P54",
		R.drawable.effect_icon_b02_on,			// "B02",
		R.drawable.effect_icon_n14,				// "N14",
		R.drawable.effect_icon_p55_on,			// "P55",
		R.drawable.effect_icon_f01,				// "F01",
		R.drawable.effect_icon_f02,				// "F02",
		R.drawable.effect_icon_f03,				// "F03",
		R.drawable.effect_icon_f04,				// "F04",
	};

	static {
		{
			// Static initializers run top to bottom, so EFFECT_DEF_SORT and
			// DEBUG_INVISIBLE_EFFECTS, declared above, are already filled when this runs; a list
			// declared below this block would still be null here. The length is the manual list
			// alone, or 14 + 21 = 35 when the debug flag adds the hidden effects.
			int length = EFFECT_DEF_SORT.length;
			if (Debug.DEBUG_SHOW_ALL_EFFECTS) {
				length += DEBUG_INVISIBLE_EFFECTS.length;
			}

			
			// The manual order is copied first into indices 0 to 13, so the same sort index names
			// the same effect whether or not the debug entries follow.
			int[] temp = new int[length];
			for(int i = 0; i < EFFECT_DEF_SORT.length; i++){
				temp[i] = EFFECT_DEF_SORT[i];
			}
			
			if (Debug.DEBUG_SHOW_ALL_EFFECTS) {
				// Hidden effects go after the manual ones, starting at index 14: EFFECT_P02 lands
				// at sort index 14 and EFFECT_N13 at 34.
				int si = EFFECT_DEF_SORT.length;
				for(int i = 0; i < DEBUG_INVISIBLE_EFFECTS.length; i++){
					temp[si+i] = DEBUG_INVISIBLE_EFFECTS[i];
				}
			}
			EFFECT_SORT = temp;
		}

		// The park list is separate from EFFECT_SORT and parallel to EFFECT_IMAGES_PARK: positions
		// 0 to 3 here select the icon at the same position there, so both must change together.
		EFFECT_PARK_SORT = new int[]{
			EFFECT_P51, EFFECT_P52, EFFECT_P53, EFFECT_P54,
		};

		// Counts are taken only after both lists are assigned, so they match the arrays that the
		// lookups loop over. isDisneyFilterEffect and getType2IndexDisneyfilter bound their loops
		// by EFFECT_DISNEYFILTER_NUM rather than by the array length.
		EFFECT_INVISIGLE_NUM = EFFECT_PARK_SORT.length;
		EFFECT_NUM = EFFECT_SORT.length;
		EFFECT_DISNEYFILTER_NUM = EFFECT_SORT_DISNEYFILTER.length;
		EFFECT_DOCOMO_NUM = EFFECT_DOCOMOS.length;
	}

	/** ソート順のindexからエフェクトのアイコン画像をR.drawableのIDで返す */
	public static int getIconImage(int type) {
		// Takes a sort index, not a type: the position in EFFECT_SORT is turned into a type, which
		// then selects the icon. Index 0 gives type EFFECT_P51 (42) and so effect_icon_p51_on.
		// Valid indices run from 0 to EFFECT_NUM - 1; any other index throws
		// ArrayIndexOutOfBoundsException.
		return EFFECT_IMAGES[EFFECT_SORT[type]];
	}
	/** エフェクトのタイプからアイコン画像をR.drawableのIDで返す */
	public static int getIconImageFromType(int type) {
		// Takes a type directly, 0 to 52; P05 to P10 (types 4 to 9) all reuse the P01 icon in the
		// table.
		return EFFECT_IMAGES[type];
	}
	/** 
	 * エフェクトのパーク用のイメージをR.drawableのIDで返す
	 * @param type EFFECT_PARK_SORT上のindex
	 * @return R.drawable.id
	 */
	public static int getIconImagePark(int type) {
		// The index is a position in EFFECT_PARK_SORT, 0 to 3, so 2 gives the park icon for
		// EFFECT_P53; these icons differ from the _on icons that EFFECT_IMAGES holds for the same
		// types.
		return EFFECT_IMAGES_PARK[type];
	}
	
	/** エフェクトのタイトルをメッセージIDで返す */
	public static int getTitleId(int type) {
		// Unlike the direct lookups, a type past the last row returns -1 instead of throwing:
		// 99999 (EFFECT_NO) gives -1, while 24 gives effect_title_p13.
		int v = -1;
		if (type <= EFFECT_TITLES.length - 1){
			v = EFFECT_TITLES[type];
		}
		return v;
	}
	
	/** エフェクトのアルバム用タイトルをメッセージIDで返す */
	public static int getAlbumTitleId(int type) {
		// Same bounds rule as getTitleId; this table differs from EFFECT_TITLES only for N01, N05
		// and P54, which use their _detail strings.
		int v = -1;
		if (type <= EFFECT_ALBUM_TITLES.length - 1){
			v = EFFECT_ALBUM_TITLES[type];
		}
		return v;
	}
	
	
	/** エフェクトのタイプからindexを逆引きする : SORTの変更に伴う */
	public static int getType2Index(int type){
		// Linear search over the current display list, returning the first match or -1 for a type
		// not shown. With the debug flag off, every hidden effect returns -1, for example
		// EFFECT_P02.
		for(int i = 0; i < EFFECT_SORT.length; i++){
			if (EFFECT_SORT[i] == type){
				return i; // ヒットした
			}
		}
		return -1;
	}
	
	/** エフェクトのタイプからindexを逆引きする(パークから) */
	public static int getType2OffParkIndex(int type){
		// Searches the park list only: EFFECT_P53 (44) gives 2, and any type outside P51 to P54
		// gives -1.
		for(int i = 0; i < EFFECT_PARK_SORT.length; i++){
			if (EFFECT_PARK_SORT[i] == type){
				return i; // ヒットした
			}
		}
		return -1;
	}
	
	/** エフェクトのタイプからEFFECT_NAMEの文字列を返す。エフェクト名の確認 */
	public static String getEffectName(int type){
		// The type indexes EFFECT_NAME directly, so 19 gives "N08"; a type outside 0 to 52 throws.
		return EFFECT_NAME[type];
	}
	
	/** エフェクトの名称からTypeを逆引きする */
	public static int getEffectType(String effectId) {
		// Because EFFECT_NAME is parallel to the type numbers, the matching position is the type
		// itself: "P13" is found at 24, which equals EFFECT_P13. The names are unique, so scanning
		// from the end gives the same result as scanning from the start. A null or unknown id
		// matches nothing, since String.equals returns false for null, and yields -1.
		int v = -1;
		for(int i = EFFECT_NAME.length-1; i >= 0; i--){
			if (EFFECT_NAME[i].equals(effectId)){
				return i;
			}
		}
		return v;
	}
	
	/** エフェクトのindexからTypeを逆引きする : SORTの変更に伴う */
	public static int getIndex2Type(int index){
		// Inverse of getType2Index. Indices 14 and above exist only when the debug flag appended
		// the hidden effects; otherwise they throw.
		return EFFECT_SORT[index];
	}
	
	/**
	 * エフェクト情報リソースのURLの文字列IDを返す。
	 */
	public static int getResourceId(int type, int index) {
		// Each row holds a single string ID, so EFFECT_RESOURCE_URL (0) is the only existing
		// column. P05 to P10 share the P04 URL string.
		return EFFECT_RESOURCES[type][index];
	}
	
	/** エフェクトのクラスをタイプから取得する */
	public static HappinessEffect getHappinessEffect(Context context, int type){
		// Builds a new effect object on every call. Types with no case leave effect as null: P05
		// to P10 (4 to 9) and any value outside 0 to 52. Callers must therefore handle a null
		// return.
		HappinessEffect effect = null;
		switch(type){
			case EFFECT_P01_CASSLE:
				effect = new P01Castle(context);
				break;
			case EFFECT_P02:
				effect = new P02MediterraneanHarbor(context);
				break;
			case EFFECT_P03_LAND_ENTRANCE:
				effect = new P03LandEntrance(context);
				break;
			case EFFECT_P04_SEA_ENTRANCE:
				effect = new P04AquaSphere(context);
				break;
			case EFFECT_P11:
				effect = new P11(context);
				break;
			case EFFECT_P12:
				effect = new P12(context);
				break;
			case EFFECT_P13:
				effect = new P13(context);
				break;
			case EFFECT_P14:
				effect = new P14(context);
				break;
			case EFFECT_B01_POSTER:
				effect = new B01Poster(context);
				break;
			case EFFECT_N01_ELECTRICAL:
				effect = new N01Electrical(context);
				break;
			case EFFECT_N02_SPACEMOUNTAIN:
				effect = new N02SpaceMountain(context);
				break;
			case EFFECT_N03_ALICES_TEAPARTY:
				effect = new N03AlicesTeaParty(context);
				break;
			case EFFECT_N04_SPLASH_MOUNTAIN:
				effect = new N04SplashMountain(context);
				break;
			case EFFECT_N05_CRYSTALSKULL:
				effect = new N05CrystalSkull(context);
				break;
			case EFFECT_N06_ARIEL:
				effect = new N06ArielsPlayground(context);
				break;
			case EFFECT_N08:
				effect = new N08(context);
				break;
			case EFFECT_D01:
				effect = new D01PhotoCinderella(context);
				break;
			case EFFECT_D02:
				effect = new D02PhotoMickey(context);
				break;
			case EFFECT_N07:
				effect = new N07(context);
				break;
			case EFFECT_N09:
				effect = new N09(context);
				break;
			case EFFECT_N10:
				effect = new N10(context);
				break;
			case EFFECT_N11:
				effect = new N11(context);
				break;
			case EFFECT_P23:
				effect = new P23(context);
				break;
			case EFFECT_P24:
				effect = new P24(context);
				break;
			case EFFECT_P21:
				effect = new P21(context);
				break;
			case EFFECT_P22:
				effect = new P22(context);
				break;
			case EFFECT_N12:
				effect = new N12(context);
				break;
			case EFFECT_P31:
				effect = new P31(context);
				break;
			case EFFECT_P32:
				effect = new P32(context);
				break;
			case EFFECT_P33:
				effect = new P33(context);
				break;
			case EFFECT_P34:
				effect = new P34(context);
				break;
			case EFFECT_N13:
				effect = new N13(context);
				break;
			case EFFECT_P41:
				effect = new P41(context);
				break;
			case EFFECT_P42:
				effect = new P42(context);
				break;
			case EFFECT_P43:
				effect = new P43(context);
				break;
			case EFFECT_P44:
				effect = new P44(context);
				break;
			case EFFECT_P51:
				effect = new P51(context);
				break;
			case EFFECT_P52:
				effect = new P52(context);
				break;
			case EFFECT_P53:
				effect = new P53(context);
				break;
			case EFFECT_P54:
				effect = new P54(context);
				break;
			case EFFECT_B02_NEWPOSTER:
				effect = new B02NewPoster(context);
				break;
			case EFFECT_N14:
				effect = new N14(context);
				break;
			case EFFECT_P55:
				effect = new P55(context);
				break;
			case EFFECT_F01:
				effect = new F01(context);
				break;
			case EFFECT_F02:
				effect = new F02(context);
				break;
			case EFFECT_F03:
				effect = new F03(context);
				break;
			case EFFECT_F04:
				effect = new F04(context);
				break;
		}
		return effect;
	}
	
	/** エフェクトの種別から場所名（陸 or 海）をラベルのID値で返す */
	public static int getPlaceNameResId(int type){
		// Only P-series and F-series types get a label; B, D and N types, P05 to P10, and unknown
		// values fall through and return -1. Land and sea alternate within each P group (P51 land,
		// P52 sea, and so on), while all four F types are sea.
		int id = -1;
		switch(type){
			case EFFECT_P01_CASSLE:
				id = R.string.place_name_land;
				break;
			case EFFECT_P02:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P03_LAND_ENTRANCE:
				id = R.string.place_name_land;
				break;
			case EFFECT_P04_SEA_ENTRANCE:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P11:
				id = R.string.place_name_land;
				break;
			case EFFECT_P12:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P13:
				id = R.string.place_name_land;
				break;
			case EFFECT_P14:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P23:
				id = R.string.place_name_land;
				break;
			case EFFECT_P24:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P21:
				id = R.string.place_name_land;
				break;
			case EFFECT_P22:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P31:
				id = R.string.place_name_land;
				break;
			case EFFECT_P32:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P33:
				id = R.string.place_name_land;
				break;
			case EFFECT_P34:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P41:
				id = R.string.place_name_land;
				break;
			case EFFECT_P42:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P43:
				id = R.string.place_name_land;
				break;
			case EFFECT_P44:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P51:
				id = R.string.place_name_land;
				break;
			case EFFECT_P52:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P53:
				id = R.string.place_name_land;
				break;
			case EFFECT_P54:
				id = R.string.place_name_sea;
				break;
			case EFFECT_P55:
				id = R.string.place_name_land;
				break;
			case EFFECT_F01:
				id = R.string.place_name_sea;
				break;
			case EFFECT_F02:
				id = R.string.place_name_sea;
				break;
			case EFFECT_F03:
				id = R.string.place_name_sea;
				break;
			case EFFECT_F04:
				id = R.string.place_name_sea;
				break;
		}
		return id;
	}

	/** ディズニーフィルターのエフェクトか？ */
	public static boolean isDisneyFilterEffect(int type) {
		// The loop is bounded by EFFECT_DISNEYFILTER_NUM, which the static initializer sets to 0
		// from the empty list, so every type returns false. Entries added to
		// EFFECT_SORT_DISNEYFILTER take effect because the count is taken from its length.
		boolean match = false;
		for ( int i = 0; i < EFFECT_DISNEYFILTER_NUM; i++){
			if (type == EFFECT_SORT_DISNEYFILTER[i]){
				match = true;
				break;
			}
		}
		return match;
	}


	/** エフェクトのタイプからindexを逆引きする：　ディズニー用 */
	public static int getType2IndexDisneyfilter(int type){
		// Same bound as isDisneyFilterEffect, so with the empty filter list every type yields -1.
		for(int i = 0; i < EFFECT_DISNEYFILTER_NUM; i++){
			if (EFFECT_SORT_DISNEYFILTER[i] == type){
				return i; // ヒットした
			}
		}
		return -1;
	}

	/** ポスターエフェクトか？ */
	public static boolean isPoster(int type) {
		// POSTER_EFFECTS holds no entries, so this returns false for every type.
		boolean match = false;
		for ( int c : POSTER_EFFECTS ){
			if (c == type){
				match = true;
				break;
			}
		}
		return match;
	}

	/** ダッフィ系か？ */
	public static boolean isDuffyEffect(int type) {
		// True only for the four F types, 49 to 52; these are also the only non-P types that
		// getPlaceNameResId gives a place label.
		boolean match = false;
		for ( int c : DUFFY_EFFECTS ){
			if (c == type){
				match = true;
				break;
			}
		}
		return match;
	}

	/** 表示対象のエフェクトか？ */
	public static boolean checkSpotEnabled(int type) {
		// Tests membership in EFFECT_SORT, so the answer follows the debug flag.
		// EFFECT_N01_ELECTRICAL is always enabled, while EFFECT_P02 is enabled only when the
		// hidden effects were appended. The park list is not consulted, though P51 to P54 also sit
		// at the start of EFFECT_SORT.
		boolean match = false;

		for(int i = EFFECT_SORT.length-1; i >= 0; i--){
			if (type == EFFECT_SORT[i]){
				match = true;
				break;
			}
		}
		return match;
	}
}
