/*
 * The settings of one tunnel as the service receives them: the server it connects to, the local
 * proxy ports, the apps and subnets kept out of the tunnel, the full JSON config of the core and
 * the texts and icon of the notification. Plain public fields, read and written directly by
 * TunnelRestartConfig and TunnelRestartStore; the ports default to the ones load falls back to.
 */
package com.github.callanix.flutter_v2ray.v2ray.utils;

import java.util.ArrayList;

public final class V2rayConfig {
    public String CONNECTED_V2RAY_SERVER_ADDRESS = "";
    public String CONNECTED_V2RAY_SERVER_PORT = "";
    public int LOCAL_SOCKS5_PORT = 10808;
    public int LOCAL_HTTP_PORT = 10809;
    public ArrayList<String> BLOCKED_APPS;
    public ArrayList<String> BYPASS_SUBNETS;
    public String V2RAY_FULL_JSON_CONFIG;
    public boolean ENABLE_TRAFFIC_STATICS;
    public String REMARK = "";
    public String APPLICATION_NAME;
    public String NOTIFICATION_DISCONNECT_BUTTON_NAME;
    public int APPLICATION_ICON;
}
