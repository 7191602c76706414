/*
 * Persists the last restorable tunnel configuration in private SharedPreferences and reads it back
 * so the tunnel can be restarted. save writes every field plus an armed flag in one commit. load
 * returns nothing unless that flag is set and the stored data still passes
 * TunnelRestartConfig.isRestorable, and it clears the store when the data fails. clear wipes the
 * whole preferences file. No method throws; failures come back as false or null.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.callanix.flutter_v2ray.v2ray.utils.V2rayConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TunnelRestartStore {

    private static final String PREFERENCES = "nerpa_tunnel_restart_v1";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PORT = "port";
    private static final String KEY_SOCKS_PORT = "socks_port";
    private static final String KEY_HTTP_PORT = "http_port";
    private static final String KEY_BLOCKED_APPS = "blocked_apps";
    private static final String KEY_BYPASS_SUBNETS = "bypass_subnets";
    private static final String KEY_FULL_CONFIG = "full_config";
    private static final String KEY_TRAFFIC_STATS = "traffic_stats";
    private static final String KEY_REMARK = "remark";
    private static final String KEY_APP_NAME = "app_name";
    private static final String KEY_DISCONNECT_LABEL = "disconnect_label";
    private static final String KEY_APP_ICON = "app_icon";
    /**
     * Written in the same editor as the fields, so a successful commit stores it together with the
     * data. load treats its absence as an empty store.
     */
    private static final String KEY_ARMED = "armed";

    private TunnelRestartStore() {
    }

    public static boolean save(Context context, V2rayConfig source) {
        // Validation and copying come first, so a config missing its JSON, address or port is
        // never stored, and save returns false.
        V2rayConfig config = TunnelRestartConfig.copyIfRestorable(source);
        if (context == null || config == null) return false;
        try {
            SharedPreferences.Editor editor = preferences(context).edit()
                    .putString(KEY_ADDRESS, config.CONNECTED_V2RAY_SERVER_ADDRESS)
                    .putString(KEY_PORT, config.CONNECTED_V2RAY_SERVER_PORT)
                    .putInt(KEY_SOCKS_PORT, config.LOCAL_SOCKS5_PORT)
                    .putInt(KEY_HTTP_PORT, config.LOCAL_HTTP_PORT)
                    .putString(KEY_FULL_CONFIG, config.V2RAY_FULL_JSON_CONFIG)
                    .putBoolean(KEY_TRAFFIC_STATS, config.ENABLE_TRAFFIC_STATICS)
                    .putString(KEY_REMARK, config.REMARK)
                    .putString(KEY_APP_NAME, config.APPLICATION_NAME)
                    .putString(KEY_DISCONNECT_LABEL, config.NOTIFICATION_DISCONNECT_BUTTON_NAME)
                    .putInt(KEY_APP_ICON, config.APPLICATION_ICON)
                    .putBoolean(KEY_ARMED, true);
            putStringSet(editor, KEY_BLOCKED_APPS, config.BLOCKED_APPS);
            putStringSet(editor, KEY_BYPASS_SUBNETS, config.BYPASS_SUBNETS);
            // commit writes synchronously and returns whether the write succeeded, and that
            // becomes save's result.
            return editor.commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static V2rayConfig load(Context context) {
        if (context == null) return null;
        try {
            SharedPreferences preferences = preferences(context);
            // Without the armed flag all other keys are ignored, even if some remain.
            if (!preferences.getBoolean(KEY_ARMED, false)) return null;
            V2rayConfig config = new V2rayConfig();
            // A missing address or port reads as an empty string, and missing JSON reads as null;
            // any of these fails the restorable check below.
            config.CONNECTED_V2RAY_SERVER_ADDRESS = preferences.getString(KEY_ADDRESS, "");
            config.CONNECTED_V2RAY_SERVER_PORT = preferences.getString(KEY_PORT, "");
            config.LOCAL_SOCKS5_PORT = preferences.getInt(KEY_SOCKS_PORT, 10808);
            config.LOCAL_HTTP_PORT = preferences.getInt(KEY_HTTP_PORT, 10809);
            config.BLOCKED_APPS = readStringSet(preferences, KEY_BLOCKED_APPS);
            config.BYPASS_SUBNETS = readStringSet(preferences, KEY_BYPASS_SUBNETS);
            config.V2RAY_FULL_JSON_CONFIG = preferences.getString(KEY_FULL_CONFIG, null);
            config.ENABLE_TRAFFIC_STATICS = preferences.getBoolean(KEY_TRAFFIC_STATS, false);
            config.REMARK = preferences.getString(KEY_REMARK, "");
            config.APPLICATION_NAME = preferences.getString(KEY_APP_NAME, null);
            config.NOTIFICATION_DISCONNECT_BUTTON_NAME =
                    preferences.getString(KEY_DISCONNECT_LABEL, null);
            config.APPLICATION_ICON = preferences.getInt(KEY_APP_ICON, 0);
            // Re-validating what was read means partial or corrupted data wipes the store and
            // returns null, rather than returning a config that cannot start.
            V2rayConfig copy = TunnelRestartConfig.copyIfRestorable(config);
            if (copy == null) clear(context);
            return copy;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void clear(Context context) {
        if (context == null) return;
        try {
            preferences(context).edit().clear().commit();
        } catch (Exception ignored) {
            // Best effort cleanup.
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void putStringSet(
            SharedPreferences.Editor editor,
            String key,
            ArrayList<String> values) {
        // A null or empty list removes the key, so an older stored set never survives a save of a
        // config without one.
        if (values == null || values.isEmpty()) {
            editor.remove(key);
            return;
        }
        // Blank entries are dropped and duplicates collapse. For example, ["a", " ", "a"] is
        // stored as {"a"}, and a list of only blanks removes the key.
        Set<String> set = new LinkedHashSet<>();
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) set.add(value);
        }
        if (set.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putStringSet(key, set);
        }
    }

    private static ArrayList<String> readStringSet(
            SharedPreferences preferences,
            String key) {
        Set<String> set = preferences.getStringSet(key, null);
        // A missing key gives null rather than an empty list. Otherwise a new ArrayList is built
        // from the stored set.
        return set == null ? null : new ArrayList<>(set);
    }
}
