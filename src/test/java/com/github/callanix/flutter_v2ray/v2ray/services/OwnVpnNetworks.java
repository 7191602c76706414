/*
 * Test helper: registers a VPN network with Robolectric's ConnectivityManager. Robolectric's
 * Network.openConnection cannot route, so the network opens URLs on the JVM, standing in for the
 * device's routing.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.net.URLConnection;

/**
 * Builds a Network with the given netId whose openConnection bypasses the network and opens the
 * URL on the JVM directly. It registers the network as a connected TYPE_VPN network and gives it
 * VPN-transport capabilities owned by ownerUid. It returns the network so tests can make it the
 * app's own VPN or someone else's.
 */
public final class OwnVpnNetworks {

    private OwnVpnNetworks() {}

    public static Network addVpn(Context context, int netId, int ownerUid) {
        Network network = new Network(netId) {
            @Override
            public URLConnection openConnection(URL url) throws java.io.IOException {
                return url.openConnection();
            }
        };
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(network, info);
        NetworkCapabilities caps = new NetworkCapabilities()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // TunnelStateReaderTest passes android.os.Process.myUid() here, which makes ownVpnNetwork
        // report true.
        caps.setOwnerUid(ownerUid);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        return network;
    }
}
