/*
 * Provides a debug settings screen, inflated from an XML preference resource, that lets a tester
 * override GPS coordinates, pick a spot whose first location fills those coordinates, choose
 * effect versions and wipe the download directory. The activity writes through the default
 * SharedPreferences, and the static getters read the same keys from any Context. Hand-typed
 * coordinates are validated by onPreferenceChange before they are stored, and summaries are
 * refreshed to show stored values. setEffectVersion2BootStatus copies the chosen effect versions
 * into a BootStatus only while the enable switch is on.
 */
package jp.melnerex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.io.File;

import jp.melnerex.R;

public class DebugPreference
extends PreferenceActivity
implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Each id's string is used both as the preference key in onCreate and as the effect key passed
     * to BootStatus.setEffectVersion, so adding an id here wires up both.
     */
    private static final int[] EFFECT_VERSION_KEYS =
        new int[] {
            R.string.debug_pref_key_effect_p55_version,
        };

    @Override
    protected void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findPreference below; the casts assume the XML declares each key with
        // the matching preference type.
        addPreferencesFromResource(R.xml.debug_preference);

        EditTextPreference pref_lat = (EditTextPreference)findPreference(getText(R.string.debug_pref_key_gps_lat));
        pref_lat.setOnPreferenceChangeListener(this);
        // Shows the stored text at once, since the change listener only updates the summary on
        // later edits.
        setValue2Summary(pref_lat);

        EditTextPreference pref_lng = (EditTextPreference)findPreference(getText(R.string.debug_pref_key_gps_lng));
        pref_lng.setOnPreferenceChangeListener(this);
        setValue2Summary(pref_lng);

        ListPreference pref_list = (ListPreference)findPreference(getText(R.string.debug_pref_key_spot));
        pref_list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {

            @Override
            public boolean
            onPreferenceChange(Preference preference, Object newValue) {
                // The list entry value is a spot ID, matched against the IDs in the boot config.
                String id = (String)newValue;
                Debug.log("debug pref list select id = " + id);

                // Stay 0 if reading the config fails or no spot matches, and 0.0 is then written
                // to both fields.
                float lat = 0;
                float lng = 0;
                try {
                    BootStatus bs = BootTask.readConfig(DebugPreference.this);
                    int spotNum = bs.getSpotNum();

                    // SpotID（PreferenceのValue）と同じIDのスポットを検索して緯度経度をセットする。
                    for (int i = 0; i < spotNum; i++) {
                        Spot spot = bs.getSpot(i);
                        if (spot.getID().equals(id)){
                            // Only the spot's first location (index 0) is used.
                            SpotLocation spotLocation = spot.getSpotLocation(0);
                            lat = spotLocation.getLatitude();
                            lng = spotLocation.getLongitude();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 座標（文字列）をプリファレンスにセットする。
                EditTextPreference pref_lat = (EditTextPreference)findPreference(getText(R.string.debug_pref_key_gps_lat));
                // setText stores the value directly without passing through the numeric check in
                // onPreferenceChange; String.valueOf(0.0f) gives "0.0".
                pref_lat.setText(String.valueOf(lat));
                setValue2Summary(pref_lat);

                EditTextPreference pref_lng = (EditTextPreference)findPreference(getText(R.string.debug_pref_key_gps_lng));
                pref_lng.setText(String.valueOf(lng));
                setValue2Summary(pref_lng);

                // 「GPSを使う」をONにする
                CheckBoxPreference pref_check = (CheckBoxPreference)findPreference(getText(R.string.debug_pref_key_gps_use));
                // After a spot is picked, isGpsUse returns true.
                pref_check.setChecked(true);
                return true;
            }
        });

        PreferenceScreen delete_resource = (PreferenceScreen)findPreference(getText(R.string.debug_pref_key_delete_resource));
        delete_resource.setOnPreferenceClickListener(this);

        for (int i = 0; i < EFFECT_VERSION_KEYS.length; i++) {
            ListPreference pref = (ListPreference)findPreference(getText(EFFECT_VERSION_KEYS[i]));
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean
                onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference p = (ListPreference)preference;
                    // The summary mirrors the chosen version string, e.g. "2".
                    p.setSummary((String)newValue);

                    return true;
                }
            });
            // Before any selection the summary is empty, because setValue2Summary falls back to ""
            // while getEffectVersion falls back to "1".
            setValue2Summary(pref);
        }
    }

    private void
    setValue2Summary(Preference pref) {
        String summary;
        String key = pref.getKey();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // getString throws ClassCastException if the stored value under this key is not a String.
        summary = prefs.getString(key, "");
        pref.setSummary(summary);
    }

    /**
     * Registered only on the delete-resource entry, so any click here wipes the download
     * directory.
     */
    @Override
    public boolean
    onPreferenceClick(Preference preference) {
        String dir =
            DownloadTask.getDownloadDirPath(getApplicationContext());
        // Removes the directory's contents and then the directory itself.
        deleteAll(dir);

        // Shown whatever the outcome; the per-file delete results go only to Debug.log.
        Toast.makeText(getApplicationContext(), "全ファイルを削除しました。", Toast.LENGTH_SHORT).show();
        return true;
    }

    private static void
    deleteAll(String path) {
        File dir = new File(path);

        // Children are deleted first because File.delete fails on a non-empty directory; a plain
        // file or missing path skips the loop.
        if (dir.isDirectory()) {
            String[] childs = dir.list();

            for (String child : childs) {
                deleteAll(dir.getAbsolutePath() + File.separator + child);
            }
        }

        boolean result = dir.delete();
        Debug.log("delete: " + dir.getAbsolutePath() + " -> " + result);
    }

    @Override
    public boolean
    onPreferenceChange(Preference preference, Object newValue) {
        // Shared by the latitude and longitude fields: "35.68" is accepted and becomes the
        // summary, while "abc" or "" returns false, so the old value is kept.
        String val = (String)newValue;
        Debug.log("debug pref onPreferenceChagne " + newValue);
        try {
            Double.parseDouble(val);
        } catch (NumberFormatException e) {
            return false;
        }
        preference.setSummary(val);
        return true;
    }

    public static void
    start(Context context) {
        Intent intent = new Intent(context, DebugPreference.class);
        context.startActivity(intent);
    }

    public static boolean
    isGpsUse(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false until the checkbox is ticked or a spot is picked from the list.
        boolean ret = prefs.getBoolean(context.getString(R.string.debug_pref_key_gps_use), false);

        return ret;
    }

    public static double
    getLatitude(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ret = prefs.getString(context.getString(R.string.debug_pref_key_gps_lat), null);

        // null means never set and maps to -1; stored text that is not a number becomes 0 through
        // parseDouble.
        if (ret == null) {
            return -1;
        } else {
            return parseDouble(ret);
        }
    }

    public static boolean
    isEffectVersionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ret =
            prefs.getBoolean(context.getString(R.string.debug_pref_key_effect_version_enable), false);

        return ret;
    }

    public static int
    getEffectVersion(Context context, int entry_key_id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "1" when unset; stored text that is not an integer throws
        // NumberFormatException.
        String version_str = prefs.getString(context.getString(entry_key_id), "1");
        int version = Integer.parseInt(version_str);

        return version;
    }

    public static void
    setEffectVersion2BootStatus(Context context, BootStatus bootStatus) {

        // When the switch is off, the BootStatus keeps its own effect versions.
        if (!isEffectVersionEnabled(context)) {
            return;
        }

        for (int i = 0; i < EFFECT_VERSION_KEYS.length; i++) {
            int key_id = EFFECT_VERSION_KEYS[i];
            String effect_key = context.getString(key_id);
            int version = getEffectVersion(context, key_id);
            bootStatus.setEffectVersion(effect_key, version);
        }
    }

    public static double
    getLongitude(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ret = prefs.getString(context.getString(R.string.debug_pref_key_gps_lng), null);

        if (ret == null) {
            return -1;
        } else {
            return parseDouble(ret);
        }
    }

    private static double
    parseDouble(String str) {
        // Returns 0 for text that is not a number, so callers get 0 instead of an exception.
        double ret = 0;
        try {
            ret = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            // pass
        }
        return ret;
    }

    public static boolean
    isParkin(Context context) {
        boolean result = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        result = prefs.getBoolean(context.getString(R.string.debug_pref_key_parkin), false);

        return result;
    }

    public static int
    getPosterModelResId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string with default "1"; parseInt throws on text that is not an integer.
        final int posterModel =
            Integer.parseInt(prefs.getString(
                context.getString(R.string.debug_pref_key_poster_model),
                "1"));

        final int poster;
        switch (posterModel) {
        case 0:
            poster = R.drawable.poster_2014_ar;
            break;
        case 1:
            poster = R.drawable.poster_2014_ar;
            break;
        case 2:
            poster = R.drawable.poster_2014_ar;
            break;
        case 3:
            poster = R.drawable.poster_2014_ar;
            break;
        // Values outside 0 to 3 fall back to getNewPoster.
        default:
            poster = getNewPoster();
            break;
        }

        return poster;
    }

    public static int
    getDefaultPoster() {
        // getPosterModelResId does not use this; its fallback is getNewPoster.
        return R.drawable.poster00;
    }

    public static int
    getNewPoster() {
        return R.drawable.poster_2014_ar;
    }

}
