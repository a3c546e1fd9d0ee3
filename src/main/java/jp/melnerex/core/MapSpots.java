/*
 * Maps string spot IDs to Android resource IDs, layout numbers, effect type codes and a short
 * park-intro ordering, all kept in static final tables with no changing state. getResId matches a
 * spot ID against the ID_ constants in an if chain to pick a row of RES_IDS, then uses one of the
 * RES_TYPE_ constants to pick a column; getPhotoSpotResId is a shortcut to the detail-map column.
 * spotId2EffectType looks up the same IDs in SPOT_2_EFFECT_TYPE. The three park-intro methods
 * convert between positions in PARK_INTRO_INDEX and spot IDs. Spot ID strings, row indexes and
 * column indexes are separate numbering schemes, and only the hand-written tables keep them in
 * line.
 */
package jp.melnerex.core;

import jp.melnerex.R;

public class MapSpots {
	/**
	 * Spot IDs are compared with equals, so callers must pass these exact strings. An ID's numeric
	 * value is not its RES_IDS row: ID_AQUASPHERE "3" goes to row 3, but ID_PROMETHEUS "4" goes to
	 * row 2.
	 */
	public static final String ID_CASTLE = "1";
	public static final String ID_ENTRANCE = "2";
	public static final String ID_AQUASPHERE = "3";
	public static final String ID_PROMETHEUS = "4";
	public static final String ID_TOYSTORY = "5";
	public static final String ID_STARTOURS = "6";
	/**
	 * ID_VENEZIA is the only ID with two RES_IDS rows; getResId chooses between them with its
	 * byodID argument.
	 */
	public static final String ID_HAUNTED = "7";
	public static final String ID_ATR_20000 = "8";
	public static final String ID_BIG = "9";
	public static final String ID_SS = "10";
	public static final String ID_JUNGLE = "11";
	public static final String ID_TOT = "12";
	public static final String ID_VENEZIA = "13";

	/**
	 * These four IDs resolve to rows 15 through 18 of RES_IDS and to effect types 49 through 52.
	 */
	public static final String ID_DUFFY_01 = "14";
	public static final String ID_DUFFY_02 = "15";
	public static final String ID_DUFFY_03 = "16";
	public static final String ID_DUFFY_04 = "17";

	/**
	 * ID_POSTER lies outside the 1 to 17 run. getResId sends it to row 12, whose entries match the
	 * ID_TOT row except for the two intro panel drawables, and spotId2EffectType maps it to 46.
	 */
	public static final String ID_POSTER = "10001";

	public static final String[] SPOT_IDS = new String[]{
	};
	/**
	 * Row positions in RES_IDS; each value must equal the position of the matching block in the
	 * RES_IDS initializer, so inserting or removing a block there shifts every later spot. Only
	 * getResId reads them.
	 */
	private static final int INX_CASTLE = 0;
	private static final int INX_ENTRANCE = 1;
	private static final int INX_PROMETHEUS = 2;
	private static final int INX_AQUASPHERE = 3;
	private static final int INX_STARTOURS = 4;
	private static final int INX_TOYSTORY = 5;
	private static final int INX_HAUNTED = 6;
	private static final int INX_ATR_20000 = 7;
	private static final int INX_BIG = 8;
	private static final int INX_SS = 9;
	private static final int INX_JUNGLE = 10;
	private static final int INX_TOT = 11;

	/**
	 * Rows 12 to 18 are not declared in order here: the Venezia pair takes 13 and 14, so the
	 * poster row is 12 and the four DUFFY rows start at 15.
	 */
	private static final int INX_NEWPOSTER = 12;
	private static final int INX_DUFFY_F01 = 15;
	private static final int INX_DUFFY_F02 = 16;
	private static final int INX_DUFFY_F03 = 17;
	private static final int INX_DUFFY_F04 = 18;

	/**
	 * Both rows belong to ID_VENEZIA and differ only in story text, thumbnail and the lit intro
	 * panel.
	 */
	private static final int INX_VENEZIA_1 = 13;
	private static final int INX_VENEZIA_2 = 14;

	/**
	 * Column indexes into each RES_IDS row, so every row must hold 24 entries for
	 * RES_TYPE_SPOT_DETAIL_MAP (23) to be in range. Columns 0 to 5 and 16 hold R.string IDs,
	 * columns 9, 11 and 12 hold plain numbers, and the rest hold R.drawable IDs, so the caller
	 * must know which kind a type yields.
	 */
	public static final int RES_TYPE_CAM_TITLE = 0;
	public static final int RES_TYPE_CAM_TEXT = 1;
	public static final int RES_TYPE_STORY_TEXT = 2;
	public static final int RES_TYPE_MAP_TITLE = 3;
	public static final int RES_TYPE_ADVICE_TEXT = 4;
	public static final int RES_TYPE_MAP_PLACE = 5;
	public static final int RES_TYPE_CAM_SPOT_ICON = 6;
	public static final int RES_TYPE_MAP_PIN_IMAGE = 7;
	public static final int RES_TYPE_MAP_PIN_AREA1 = 8;
	/**
	 * For columns 9, 11 and 12, getResId returns the stored number itself rather than a resource
	 * ID. Column 9 is 0 in every row, column 11 is 2 in the castle row and 129 in all others, and
	 * column 12 is 62 in every row.
	 */
	public static final int RES_TYPE_MAP_PIN_AREA1_X = 9;
	public static final int RES_TYPE_MAP_PIN_AREA2 = 10;
	public static final int RES_TYPE_MAP_PIN_AREA2_X = 11;
	public static final int RES_TYPE_MAP_PIN_AREA2_Y = 12;
	public static final int RES_TYPE_MAP_PIN_IMAGE_ON = 13;
	public static final int RES_TYPE_MAP_PIN_STAR_OFF = 14;
	public static final int RES_TYPE_MAP_PIN_STAR_ON = 15;
	/**
	 * Column 16 holds each spot's *_cam_spot string resource.
	 */
	public static final int RES_TYPE_CAM_TITLE_NOW = 16;
	public static final int RES_TYPE_MAP_PIN_STAR_OFF_NEW = 17;
	public static final int RES_TYPE_MAP_PIN_STAR_ON_NEW = 18;
	public static final int RES_TYPE_SPOT_THUMB = 19;
	public static final int RES_TYPE_SPOT_TITLE = 20;
	public static final int RES_TYPE_INTRO_PANEL_OFF = 21;
	public static final int RES_TYPE_INTRO_PANEL_ON = 22;
	public static final int RES_TYPE_SPOT_DETAIL_MAP = 23;

	/**
	 * Order of spots in the park intro; a spot's position here is its intro index, so castle is 0,
	 * prometheus 1, entrance 2 and aquasphere 3. Spots not listed have no intro index.
	 */
	private final static String[] PARK_INTRO_INDEX = {
			ID_CASTLE,
			ID_PROMETHEUS,
			ID_ENTRANCE,
			ID_AQUASPHERE,
	};
	/**
	 * One row per INX_ value and one column per RES_TYPE_ value; the trailing numbered comments
	 * mark column positions. Many rows reuse another spot's images, for example rows 4 to 12 and
	 * 15 to 18 all carry the castle thumbnail and title, so a successful lookup does not mean the
	 * spot has artwork of its own.
	 */
	private static final int[][] RES_IDS = {
			{
					R.string.spot_castle_cam_title,
					R.string.spot_castle_cam_text,
					R.string.spot_castle_story,
					R.string.spot_castle_map_title,
					R.string.spot_castle_advice,
					R.string.spot_castle_map_place,
					R.drawable.cam_spot_icon_castle,
					R.drawable.map_pin_castle,
					R.drawable.btn_pin,		// 8, RES_TYPE_MAP_PIN_AREA1,
					0,		// 9, RES_TYPE_MAP_PIN_AREA1_X,
					R.drawable.btn_castle_txt,
					2,
					62,
					R.drawable.map_pin_castle,		// 13, RES_TYPE_MAP_PIN_IMAGE_ON,
					R.drawable.map_pin_castle,		// 14, RES_TYPE_MAP_PIN_STAR_OFF,
					R.drawable.map_pin_castle,		// 15, RES_TYPE_MAP_PIN_STAR_ON,
					R.string.spot_castle_cam_spot,
					R.drawable.map_pin_castle,		// 17, RES_TYPE_MAP_PIN_STAR_OFF_NEW,
					R.drawable.map_pin_castle,		// 18, RES_TYPE_MAP_PIN_STAR_ON_NEW,
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_entrance_cam_title,
					R.string.spot_entrance_cam_text,
					R.string.spot_entrance_story,
					R.string.spot_entrance_map_title,
					R.string.spot_entrance_advice,
					R.string.spot_entrance_map_place,
					R.drawable.cam_spot_icon_entrance,
					R.drawable.map_pin_entrance,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_entrance_txt,
					129,
					62,
					R.drawable.map_pin_entrance_on,
					R.drawable.map_pin_entrance_star_off,        // 14
					R.drawable.map_pin_entrance_star_on,        // 15
					R.string.spot_entrance_cam_spot,
					R.drawable.map_pin_entrance_new,
					R.drawable.map_pin_entrance_new,
					R.drawable.spot_thumb_entrance,
					R.drawable.spot_title_entrance,
					R.drawable.spot_intro_panel_entrance_off,
					R.drawable.spot_intro_panel_entrance_on,
					R.drawable.map_spot_p02,
			}, {
					R.string.spot_harbor_cam_title,
					R.string.spot_harbor_cam_text,
					R.string.spot_harbor_story,
					R.string.spot_harbor_map_title,
					R.string.spot_harbor_advice,
					R.string.spot_harbor_map_place,
					R.drawable.cam_spot_icon_harbor,
					R.drawable.map_pin_prometheus,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_mountain_txt,
					129,
					62,
					R.drawable.map_pin_prometheus,        // 13
					R.drawable.map_pin_prometheus,        // 14
					R.drawable.map_pin_prometheus,        // 15
					R.string.spot_harbor_cam_spot,
					R.drawable.map_pin_prometheus,        // 17
					R.drawable.map_pin_prometheus,        // 18
					R.drawable.spot_thumb_prometheus,
					R.drawable.spot_title_prome,
					R.drawable.spot_intro_panel_prome_off,
					R.drawable.spot_intro_panel_prome_on,
					R.drawable.map_spot_p04,
			}, {
					R.string.spot_aqua_cam_title,
					R.string.spot_aqua_cam_text,
					R.string.spot_aqua_story,
					R.string.spot_aqua_map_title,
					R.string.spot_aqua_advice,
					R.string.spot_aqua_map_place,
					R.drawable.cam_spot_icon_aqua,
					R.drawable.map_pin_aquasphere,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_aquasphere_on,    // 13
					R.drawable.map_pin_aquasphere_star_off,        // 14
					R.drawable.map_pin_aquasphere_star_on,        // 15
					R.string.spot_aqua_cam_spot,
					R.drawable.map_pin_aquasphere_new,
					R.drawable.map_pin_aquasphere_new,
					R.drawable.spot_thumb_aqua,
					R.drawable.spot_title_aqua,
					R.drawable.spot_intro_panel_aqua_off,
					R.drawable.spot_intro_panel_aqua_on,
					R.drawable.map_spot_p03,
			}, {
					R.string.spot_star_cam_title,
					R.string.spot_star_cam_text,
					R.string.spot_story_star,
					R.string.spot_star_map_title,
					R.string.spot_advice_star,
					R.string.spot_star_map_place,
					R.drawable.cam_spot_icon_star,
					R.drawable.map_pin_p13,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_p13,    // 13
					R.drawable.map_pin_p13,        // 14
					R.drawable.map_pin_p13,        // 15
					R.string.spot_star_cam_spot,
					R.drawable.map_pin_p13,        // 17
					R.drawable.map_pin_p13,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_toystory_cam_title,
					R.string.spot_toystory_cam_text,
					R.string.spot_story_toystory,
					R.string.spot_toystory_map_title,
					R.string.spot_advice_toystory,
					R.string.spot_toystory_map_place,
					R.drawable.cam_spot_icon_toystory,
					R.drawable.map_pin_p14,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_p14,    // 13
					R.drawable.map_pin_p14,        // 14
					R.drawable.map_pin_p14,        // 15
					R.string.spot_toystory_cam_spot,
					R.drawable.map_pin_p14,        // 17
					R.drawable.map_pin_p14,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_haunted_cam_title,
					R.string.spot_haunted_cam_text,
					R.string.spot_haunted_story,
					R.string.spot_haunted_map_title,
					R.string.spot_haunted_advice,
					R.string.spot_haunted_map_place,
					R.drawable.cam_spot_icon_haunted,
					R.drawable.map_pin_haunted,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_haunted,    // 13
					R.drawable.map_pin_haunted,        // 14
					R.drawable.map_pin_haunted,        // 15
					R.string.spot_haunted_cam_spot,
					R.drawable.map_pin_haunted,        // 17
					R.drawable.map_pin_haunted,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_atr20000_cam_title,
					R.string.spot_atr20000_cam_text,
					R.string.spot_atr20000_story,
					R.string.spot_atr20000_map_title,
					R.string.spot_atr20000_advice,
					R.string.spot_atr20000_map_place,
					R.drawable.cam_spot_icon_atr20000,
					R.drawable.map_pin_atr20000,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_atr20000,    // 13
					R.drawable.map_pin_atr20000,        // 14
					R.drawable.map_pin_atr20000,        // 15
					R.string.spot_atr20000_cam_spot,
					R.drawable.map_pin_atr20000,        // 17
					R.drawable.map_pin_atr20000,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_big_cam_title,
					R.string.spot_big_cam_text,
					R.string.spot_big_story,
					R.string.spot_big_map_title,
					R.string.spot_big_advice,
					R.string.spot_big_map_place,
					R.drawable.cam_spot_icon_big,
					R.drawable.map_pin_bigthunder_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_bigthunder_on,    // 13
					R.drawable.map_pin_bigthunder_on,        // 14
					R.drawable.map_pin_bigthunder_on,        // 15
					R.string.spot_big_cam_spot,
					R.drawable.map_pin_bigthunder_on,        // 17
					R.drawable.map_pin_bigthunder_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_ss_cam_title,
					R.string.spot_ss_cam_text,
					R.string.spot_ss_story,
					R.string.spot_ss_map_title,
					R.string.spot_ss_advice,
					R.string.spot_ss_map_place,
					R.drawable.cam_spot_icon_ss,
					R.drawable.map_pin_sscolombia_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_sscolombia_on,    // 13
					R.drawable.map_pin_sscolombia_on,        // 14
					R.drawable.map_pin_sscolombia_on,        // 15
					R.string.spot_ss_cam_spot,
					R.drawable.map_pin_sscolombia_on,        // 17
					R.drawable.map_pin_sscolombia_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_jungle_cam_title,
					R.string.spot_jungle_cam_text,
					R.string.spot_jungle_story,
					R.string.spot_jungle_map_title,
					R.string.spot_jungle_advice,
					R.string.spot_jungle_map_place,
					R.drawable.cam_spot_icon_jungle,
					R.drawable.map_pin_jungle_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_jungle_on,    // 13
					R.drawable.map_pin_jungle_on,        // 14
					R.drawable.map_pin_jungle_on,        // 15
					R.string.spot_jungle_cam_spot,
					R.drawable.map_pin_jungle_on,        // 17
					R.drawable.map_pin_jungle_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_tot_cam_title,
					R.string.spot_tot_cam_text,
					R.string.spot_tot_story,
					R.string.spot_tot_map_title,
					R.string.spot_tot_advice,
					R.string.spot_tot_map_place,
					R.drawable.cam_spot_icon_tot,
					R.drawable.map_pin_tot_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_tot_on,    // 13
					R.drawable.map_pin_tot_on,        // 14
					R.drawable.map_pin_tot_on,        // 15
					R.string.spot_tot_cam_spot,
					R.drawable.map_pin_tot_on,        // 17
					R.drawable.map_pin_tot_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_castle_off,
					R.drawable.spot_intro_panel_castle_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_tot_cam_title,
					R.string.spot_tot_cam_text,
					R.string.spot_tot_story,
					R.string.spot_tot_map_title,
					R.string.spot_tot_advice,
					R.string.spot_tot_map_place,
					R.drawable.cam_spot_icon_tot,
					R.drawable.map_pin_tot_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_tot_on,    // 13
					R.drawable.map_pin_tot_on,        // 14
					R.drawable.map_pin_tot_on,        // 15
					R.string.spot_tot_cam_spot,
					R.drawable.map_pin_tot_on,        // 17
					R.drawable.map_pin_tot_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_poster_off,
					R.drawable.spot_intro_panel_poster_on,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_venezia_cam_title,
					R.string.spot_venezia_cam_text,
					R.string.spot_venezia_story1,
					R.string.spot_venezia_map_title,
					R.string.spot_venezia_advice,
					R.string.spot_venezia_map_place,
					R.drawable.cam_spot_icon_venezia,
					R.drawable.map_pin_tot_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_tot_on,    // 13
					R.drawable.map_pin_tot_on,        // 14
					R.drawable.map_pin_tot_on,        // 15
					R.string.spot_venezia_cam_spot,
					R.drawable.map_pin_tot_on,        // 17
					R.drawable.map_pin_tot_on,        // 18
					R.drawable.spot_thumb_venezia_1,
					R.drawable.spot_title_venezia,
					R.drawable.spot_intro_panel_venezia_off,
					R.drawable.spot_intro_panel_venezia_1_on,
					R.drawable.map_spot_p55,
			}, {
					R.string.spot_venezia_cam_title,
					R.string.spot_venezia_cam_text,
					R.string.spot_venezia_story2,
					R.string.spot_venezia_map_title,
					R.string.spot_venezia_advice,
					R.string.spot_venezia_map_place,
					R.drawable.cam_spot_icon_venezia,
					R.drawable.map_pin_tot_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_tot_on,    // 13
					R.drawable.map_pin_tot_on,        // 14
					R.drawable.map_pin_tot_on,        // 15
					R.string.spot_venezia_cam_spot,
					R.drawable.map_pin_tot_on,        // 17
					R.drawable.map_pin_tot_on,        // 18
					R.drawable.spot_thumb_venezia_2,
					R.drawable.spot_title_venezia,
					R.drawable.spot_intro_panel_venezia_off,
					R.drawable.spot_intro_panel_venezia_2_on,
					R.drawable.map_spot_p55,
			}, {
					R.string.spot_f01_cam_title,
					R.string.spot_f01_cam_text,
					R.string.spot_f01_story,
					R.string.spot_f01_map_title,
					R.string.spot_f01_advice,
					R.string.spot_f01_map_place,
					R.drawable.cam_spot_icon_duffy01,
					R.drawable.map_pin_tot_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_tot_on,    // 13
					R.drawable.map_pin_tot_on,        // 14
					R.drawable.map_pin_tot_on,        // 15
					R.string.spot_f01_cam_spot,
					R.drawable.map_pin_tot_on,        // 17
					R.drawable.map_pin_tot_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_duffy01_off,
					R.drawable.spot_intro_panel_duffy01_off,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_f02_cam_title,
					R.string.spot_f02_cam_text,
					R.string.spot_f02_story,
					R.string.spot_f02_map_title,
					R.string.spot_f02_advice,
					R.string.spot_f02_map_place,
					R.drawable.cam_spot_icon_duffy02,
					R.drawable.map_pin_tot_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_tot_on,    // 13
					R.drawable.map_pin_tot_on,        // 14
					R.drawable.map_pin_tot_on,        // 15
					R.string.spot_f02_cam_spot,
					R.drawable.map_pin_tot_on,        // 17
					R.drawable.map_pin_tot_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_duffy01_off,
					R.drawable.spot_intro_panel_duffy01_off,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_f03_cam_title,
					R.string.spot_f03_cam_text,
					R.string.spot_f03_story,
					R.string.spot_f03_map_title,
					R.string.spot_f03_advice,
					R.string.spot_f03_map_place,
					R.drawable.cam_spot_icon_duffy03,
					R.drawable.map_pin_tot_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_tot_on,    // 13
					R.drawable.map_pin_tot_on,        // 14
					R.drawable.map_pin_tot_on,        // 15
					R.string.spot_f03_cam_spot,
					R.drawable.map_pin_tot_on,        // 17
					R.drawable.map_pin_tot_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_duffy01_off,
					R.drawable.spot_intro_panel_duffy01_off,
					R.drawable.map_spot_p01,
			}, {
					R.string.spot_f04_cam_title,
					R.string.spot_f04_cam_text,
					R.string.spot_f04_story,
					R.string.spot_f04_map_title,
					R.string.spot_f04_advice,
					R.string.spot_f04_map_place,
					R.drawable.cam_spot_icon_duffy04,
					R.drawable.map_pin_tot_on,
					R.drawable.btn_pin,    // 8
					0,    // 9
					R.drawable.btn_aqua_txt,
					129,
					62,
					R.drawable.map_pin_tot_on,    // 13
					R.drawable.map_pin_tot_on,        // 14
					R.drawable.map_pin_tot_on,        // 15
					R.string.spot_f04_cam_spot,
					R.drawable.map_pin_tot_on,        // 17
					R.drawable.map_pin_tot_on,        // 18
					R.drawable.spot_thumb_castle,
					R.drawable.spot_title_castle,
					R.drawable.spot_intro_panel_duffy01_off,
					R.drawable.spot_intro_panel_duffy01_off,
					R.drawable.map_spot_p01,
			},
	};

	/**
	 * Pairs of spot ID and effect type, with the type stored as a decimal string that
	 * spotId2EffectType parses back to int. Each ID appears once, so row order does not affect
	 * results. A spot missing from this table gets the default 99999.
	 */
	private static final String[][] SPOT_2_EFFECT_TYPE = {
			{ID_CASTLE, String.valueOf(42)},
			{ID_ENTRANCE, String.valueOf(44)},
			{ID_PROMETHEUS, String.valueOf(43)},
			{ID_AQUASPHERE, String.valueOf(45)},

			{ID_STARTOURS, String.valueOf(24)},
			{ID_TOYSTORY, String.valueOf(25)},

			{ID_HAUNTED, String.valueOf(28)},

			{ID_ATR_20000, String.valueOf(29)},
			{ID_BIG, String.valueOf(35)},
			{ID_SS, String.valueOf(36)},

			{ID_JUNGLE, String.valueOf(40)},
			{ID_TOT, String.valueOf(41)},

			{ID_POSTER, String.valueOf(46)},

			{ID_VENEZIA, String.valueOf(48)},
			{ID_DUFFY_01, String.valueOf(49)},
			{ID_DUFFY_02, String.valueOf(50)},
			{ID_DUFFY_03, String.valueOf(51)},
			{ID_DUFFY_04, String.valueOf(52)},
	};

	/**
	 * Resolves spotId to a row through the if chain, then returns RES_IDS[row][resType]. An
	 * unmatched ID leaves spotIndex at -1, and the method returns -1. A null spotId throws
	 * NullPointerException at the first equals, and for a known spot a resType outside 0 to 23
	 * throws ArrayIndexOutOfBoundsException. Example: getResId(ID_VENEZIA, RES_TYPE_STORY_TEXT, 2)
	 * takes the else branch to row 14 and returns R.string.spot_venezia_story2.
	 */
	public static int getResId(String spotId, int resType, int byodID) {
		int noResId = -1;
		int resId = noResId;
		int spotIndex = -1;
		// The IDs are distinct strings, so at most one branch can match and branch order does not
		// change the result.
		if (spotId.equals(ID_CASTLE)) {
			spotIndex = INX_CASTLE;

		} else if (spotId.equals(ID_ENTRANCE)) {
			spotIndex = INX_ENTRANCE;

		} else if (spotId.equals(ID_PROMETHEUS)) {
			spotIndex = INX_PROMETHEUS;

		} else if (spotId.equals(ID_AQUASPHERE)) {
			spotIndex = INX_AQUASPHERE;

		} else if (spotId.equals(ID_STARTOURS)) {
			spotIndex = INX_STARTOURS;

		} else if (spotId.equals(ID_TOYSTORY)) {
			spotIndex = INX_TOYSTORY;

		} else if (spotId.equals(ID_HAUNTED)) {
			spotIndex = INX_HAUNTED;

		} else if (spotId.equals(ID_ATR_20000)) {
			spotIndex = INX_ATR_20000;

		} else if (spotId.equals(ID_BIG)) {
			spotIndex = INX_BIG;

		} else if (spotId.equals(ID_SS)) {
			spotIndex = INX_SS;

		} else if (spotId.equals(ID_JUNGLE)) {
			spotIndex = INX_JUNGLE;

		} else if (spotId.equals(ID_TOT)) {
			spotIndex = INX_TOT;

		} else if (spotId.equals(ID_POSTER)) {
			// The poster ID is sent to row 12, not to the ID_TOT row 11, so it gets the poster
			// intro panels.
			spotIndex = INX_NEWPOSTER;

		} else if (spotId.equals(ID_VENEZIA)) {
			// byodID matters only here: 1, 0 or any negative value selects row 13, and 2 or more
			// selects row 14. Every other spot ignores it.
			if (byodID <= 1) {
				spotIndex = INX_VENEZIA_1;

			} else {
				spotIndex = INX_VENEZIA_2;
			}
		} else if (spotId.equals(ID_DUFFY_01)) {
			spotIndex = INX_DUFFY_F01;
		} else if (spotId.equals(ID_DUFFY_02)) {
			spotIndex = INX_DUFFY_F02;
		} else if (spotId.equals(ID_DUFFY_03)) {
			spotIndex = INX_DUFFY_F03;
		} else if (spotId.equals(ID_DUFFY_04)) {
			spotIndex = INX_DUFFY_F04;
		}

		// Guarding on -1 keeps an unknown ID from indexing RES_IDS with a negative row.
		if (spotIndex != -1) {
			resId = RES_IDS[spotIndex][resType];
		}
		return resId;
	}

	/**
	 * Scans SPOT_2_EFFECT_TYPE in order and returns the parsed type of the first row whose ID
	 * equals spotId, or 99999 when spotId is null or matches no row. Example: ID_PROMETHEUS "4"
	 * matches the third row and yields 43, and ID_POSTER "10001" yields 46.
	 */
	public static int spotId2EffectType(String spotId) {
		int effectType = 99999;
		// Unlike getResId, this method handles a null ID and returns the default for it.
		if (spotId != null) {
			for (int i=0; i< SPOT_2_EFFECT_TYPE.length; i++) {
				if (spotId.equals(SPOT_2_EFFECT_TYPE[i][0])) {
					effectType = Integer.parseInt(SPOT_2_EFFECT_TYPE[i][1]);
					// Because each ID is unique, break only skips the remaining comparisons and
					// does not change which type is returned.
					break;
				}
			}
		}
		return effectType;
	}

	/**
	 * Both pairs share the Y value 183; their X values differ by 476 (989 minus 513).
	 */
	public static final int TITLE_SEA_X = 513;
	public static final int TITLE_SEA_Y = 183;
	public static final int TITLE_LAND_X = 989;
	public static final int TITLE_LAND_Y = 183;

	/**
	 * Returns 4, the length of PARK_INTRO_INDEX; valid intro indexes run from 0 to 3.
	 */
	public static int getParkIntroNum() {
		return PARK_INTRO_INDEX.length;
	}

	public static String parkIntroInx2SpotId(int parkIndex) {
		// The range check returns null for any index below 0 or at 4 and above, instead of
		// throwing; index 1 returns ID_PROMETHEUS.
		return (parkIndex >=0 && parkIndex < PARK_INTRO_INDEX.length) ? PARK_INTRO_INDEX[parkIndex] : null;
	}

	/**
	 * Inverse of parkIntroInx2SpotId: returns the position of spotId in PARK_INTRO_INDEX, or -1
	 * for null or a spot not in the intro. For example, ID_ENTRANCE gives 2 and ID_TOT gives -1.
	 */
	public static int spotId2parkIntroInx(String spotId) {
		if (spotId != null) {
			for (int i=0; i< PARK_INTRO_INDEX.length; i++) {
				if (PARK_INTRO_INDEX[i].equals(spotId)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Reads column 23 through getResId, so it returns -1 for unknown IDs and chooses a Venezia row
	 * by byodId. Both Venezia rows hold map_spot_p55, so byodId does not change that result. Rows
	 * 4 to 12 and 15 to 18 all return map_spot_p01, and rows 1 to 3 return p02, p04 and p03.
	 */
	public static int getPhotoSpotResId(String spotId, int byodId) {
		int resId = getResId(spotId, RES_TYPE_SPOT_DETAIL_MAP, byodId);
		return resId;
	}

}
