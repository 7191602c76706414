/*
 * Decides whether a tunnel configuration holds enough to start the tunnel again and, if so, makes
 * a detached copy of it. A config counts as restorable only when the full JSON config, the server
 * address and the server port are all non-blank. copyIfRestorable returns null otherwise,
 * including for a null source.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import com.github.callanix.flutter_v2ray.v2ray.utils.V2rayConfig;

import java.util.ArrayList;

public final class TunnelRestartConfig {

    private TunnelRestartConfig() {
    }

    public static V2rayConfig copyIfRestorable(V2rayConfig source) {
        if (!isRestorable(source)) return null;
        V2rayConfig copy = new V2rayConfig();
        copy.CONNECTED_V2RAY_SERVER_ADDRESS = source.CONNECTED_V2RAY_SERVER_ADDRESS;
        copy.CONNECTED_V2RAY_SERVER_PORT = source.CONNECTED_V2RAY_SERVER_PORT;
        copy.LOCAL_SOCKS5_PORT = source.LOCAL_SOCKS5_PORT;
        copy.LOCAL_HTTP_PORT = source.LOCAL_HTTP_PORT;
        // Both lists get new ArrayList instances, so later edits to the source lists don't reach
        // the copy. The elements themselves are shared.
        copy.BLOCKED_APPS = copyList(source.BLOCKED_APPS);
        copy.BYPASS_SUBNETS = copyList(source.BYPASS_SUBNETS);
        copy.V2RAY_FULL_JSON_CONFIG = source.V2RAY_FULL_JSON_CONFIG;
        copy.ENABLE_TRAFFIC_STATICS = source.ENABLE_TRAFFIC_STATICS;
        copy.REMARK = source.REMARK;
        copy.APPLICATION_NAME = source.APPLICATION_NAME;
        copy.NOTIFICATION_DISCONNECT_BUTTON_NAME = source.NOTIFICATION_DISCONNECT_BUTTON_NAME;
        copy.APPLICATION_ICON = source.APPLICATION_ICON;
        return copy;
    }

    public static boolean isRestorable(V2rayConfig config) {
        return config != null
                && hasText(config.V2RAY_FULL_JSON_CONFIG)
                && hasText(config.CONNECTED_V2RAY_SERVER_ADDRESS)
                && hasText(config.CONNECTED_V2RAY_SERVER_PORT);
    }

    private static boolean hasText(String value) {
        // Whitespace-only text counts as empty, so a port of "  " makes a config non-restorable.
        return value != null && !value.trim().isEmpty();
    }

    private static ArrayList<String> copyList(ArrayList<String> values) {
        return values == null ? null : new ArrayList<>(values);
    }
}
