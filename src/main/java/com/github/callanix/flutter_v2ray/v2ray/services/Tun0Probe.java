/*
 * Checks whether traffic really flows through this app's own VPN by sending one HTTP request bound
 * to that network and timing it. probe finds the network with findOwnVpnNetwork, which gathers
 * transport and owner data and leaves the choice to the Android-free selectOwnVpn. It then rotates
 * through PROBE_URLS, reads a little of the body and judges the status with isSuccessCode. The
 * only state shared between calls is the rotating URL counter.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probe of the tunnel route itself: a real HTTP request over this app's VPN network. No retries
 * here: the callers keep their own cadence.
 */
public final class Tun0Probe {

  private static final String TAG = "TUN0_PROBE";

  /** Owner UID unknown. */
  static final int INVALID_UID = -1;

  /** Probe targets, used in round-robin order. */
  static final String[] PROBE_URLS = {
    "https://cp.cloudflare.com/generate_204",
    "https://www.gstatic.com/generate_204",
  };

  /**
   * Counter shared by all callers. getAndIncrement gives concurrent probes distinct values, and
   * the Math.abs at the use site keeps the index in range even after the counter overflows to
   * negative.
   */
  private static final AtomicInteger NEXT_URL = new AtomicInteger();

  private Tun0Probe() {}

  /**
   * One probe: an HTTP request bound to the VPN network of this very app. Returns round-trip time
   * in ms (>= 1) when a 2xx answer arrived, -1 on any failure or timeout. The timeout applies to
   * connect and read separately.
   */
  public static long probe(Context context, int timeoutMs) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return -1L;
    }
    Network network = findOwnVpnNetwork(cm);
    if (network == null) {
      Log.e(TAG, "no VPN network of this app");
      return -1L;
    }
    // Example: counter values 0, 1 and 2 pick entries 0, 1 and 0.
    String urlText =
        PROBE_URLS[Math.abs(NEXT_URL.getAndIncrement() % PROBE_URLS.length)];
    long startedAt = SystemClock.elapsedRealtime();
    HttpURLConnection connection = null;
    try {
      // Opening through network.openConnection routes the socket over the VPN network even when
      // another network is the default.
      connection = (HttpURLConnection) network.openConnection(new URL(urlText));
      connection.setConnectTimeout(timeoutMs);
      connection.setReadTimeout(timeoutMs);
      // Redirects are not followed, so a 3xx answer fails the probe instead of being chased to
      // another host.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Connection", "close");
      int status = connection.getResponseCode();
      // The body is read before the status is judged, so the measured time includes this read.
      drain(connection);
      if (!isSuccessCode(status)) {
        Log.e(TAG, "unexpected HTTP " + status);
        return -1L;
      }
      long rttMs = SystemClock.elapsedRealtime() - startedAt;
      // Clamped to 1 so that a success is never reported as 0 and always stays distinct from the
      // -1 failure value.
      return Math.max(1L, rttMs);
    } catch (Exception e) {
      Log.e(TAG, "probe failed => " + e.getClass().getSimpleName());
      return -1L;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * The VPN network established by this app, or null. Ownership is decided by the owner UID
   * (available from API 29); a VPN network with an unknown owner is used as a fallback.
   */
  public static Network findOwnVpnNetwork(ConnectivityManager cm) {
    Network[] all;
    try {
      all = cm.getAllNetworks();
    } catch (Exception e) {
      return null;
    }
    // Parallel arrays let selectOwnVpn make the decision without touching Android APIs.
    boolean[] isVpn = new boolean[all.length];
    int[] owners = new int[all.length];
    for (int i = 0; i < all.length; i++) {
      NetworkCapabilities caps = null;
      try {
        caps = cm.getNetworkCapabilities(all[i]);
      } catch (Exception ignored) {
        // Treated as a network without capabilities.
      }
      isVpn[i] = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
      owners[i] =
          caps != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              ? caps.getOwnerUid()
              : INVALID_UID;
    }
    // myUid is the UID of this app's process, and it is compared against each network's owner UID.
    int selected = selectOwnVpn(isVpn, owners, android.os.Process.myUid());
    return selected >= 0 ? all[selected] : null;
  }

  /**
   * Index of the first VPN network owned by {@code myUid}; otherwise the first VPN network with an
   * unknown owner (INVALID_UID). Foreign VPN networks are skipped. No match - {@code -1}.
   */
  static int selectOwnVpn(boolean[] isVpn, int[] ownerUids, int myUid) {
    int unknownFallback = -1;
    for (int i = 0; i < isVpn.length; i++) {
      if (!isVpn[i]) {
        continue;
      }
      int owner = ownerUids[i];
      if (owner == myUid) {
        return i;
      }
      if (owner == INVALID_UID && unknownFallback < 0) {
        unknownFallback = i;
      }
    }
    return unknownFallback;
  }

  /** Reads up to about 4 KiB of the response body. */
  private static void drain(HttpURLConnection connection) {
    try (InputStream in = connection.getInputStream()) {
      byte[] buffer = new byte[256];
      int total = 0;
      int read;
      // The total is checked after each read, so the last read can carry it up to one buffer past
      // 4096 bytes before the loop stops.
      while ((read = in.read(buffer)) > 0 && total < 4096) {
        total += read;
      }
    } catch (Exception ignored) {
      // The body itself doesn't matter.
    }
  }

  /** Any 2xx answer counts as success. */
  static boolean isSuccessCode(int code) {
    return code == 204 || (code >= 200 && code < 300);
  }
}
