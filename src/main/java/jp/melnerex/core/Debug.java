/*
 * Holds compile-time debug switches, the API base address, logging and dialog hooks, and a
 * byte-to-hex helper. Every boolean switch after DEBUG is ANDed with it, so a feature switch can
 * be true only when DEBUG is also true. Callers read DOMAIN, which is fixed once from getDomain,
 * while effect resources come from getEffectResourceDomain.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class Debug {

    public static final boolean DEBUG =
        false;

    public static final String DEBUG_VERSION =
        "b2";

    public static final boolean DEBUG_SETTING =
        DEBUG && false;

    public static final boolean DEBUG_USE_DEV_DOMAIN =
        DEBUG && false;

    public static final boolean DEBUG_LOCATION_OMOTE =
        DEBUG && false;

    public static final boolean DEBUG_DRAW_FACERECT =
        DEBUG && false;

    public static final boolean DEBUG_SHOW_FPS =
        DEBUG && false;

    public static final boolean DEBUG_SHOW_MAP_TOUCHAREA =
        DEBUG && false;

    public static final boolean DEBUG_TRACKING_GPS_ROUNG =
        DEBUG && false;

    private static final boolean DEBUG_USE_DEV_RES_DOMAIN =
        DEBUG && false;

    public static final boolean DEBUG_PUSH_DEV =
        DEBUG && false;

    public static final boolean DEBUG_SHOW_ALL_EFFECTS =
        DEBUG && false;

    public static final boolean DEBUG_SHOW_POSTER_VALUE =
        DEBUG && false;

    public static final boolean DEBUG_SHOW_POSTER_EFFECT =
        DEBUG && false;

    // 絵柄ポスターをユーザーに選択させます
    public static final boolean DEBUG_USE_POSTER_SELECT =
        DEBUG && false;

    public static final boolean DEBUG_SHOW_MESH_ANIM_AREA =
        DEBUG && false;

    // NTTドコモフレーバー
    public static final boolean DEBUG_IS_DOCOMO =
        DEBUG && false;

    private static final String TAG =
        "HAPPINESS";

    /**
     * Resolved once during class initialization; getDomain is private, so this field is the only
     * way other classes get the base address.
     */
    public static final String DOMAIN =
        getDomain();

    private static String
    getDomain() {
        return "https://api.service.example/";
    }

    public static String
    getEffectResourceDomain() {
        return "http://static.service.example/";
    }


    public static void
    log(String msg) {
    }

    public static void
    error(Exception error) {
    }

    public static void
    showDialog(Context context, String msg, DialogInterface.OnClickListener onClick) {
    }

    public static void
    toast(Activity activity, String msg) {
    }

    /**
     * Indexed by a nibble value from 0 to 15 to pick its uppercase hex digit.
     */
    private static final String
    HEX = "0123456789ABCDEF";

    /**
     * Each byte becomes exactly two uppercase hex characters, high nibble first, so the output is
     * twice the input length; an empty array gives an empty string and a null array throws
     * NullPointerException.
     */
    public static String
    byte2Hex(byte[] b) {
        StringBuilder s = new StringBuilder();

        for (int i = 0; i < b.length; i++) {
            int ival = (int) b[i];
            // Keeps the value in 0..255, so byte -91 becomes 165 (0xA5).
            ival = ival & 0xFF;
            // For 165, (165 >> 4) = 10 gives 'A', then 165 & 0x0F = 5 gives '5', producing "A5".
            s.append(HEX.charAt((ival >> 4) & 0x0F));
            s.append(HEX.charAt(ival & 0x0F));
        }

        return s.toString();
    }

}
