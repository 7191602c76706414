/*
 * Records the tunnel's state as key=value text lines, and turns that text back into the map sent
 * over the channel. A writer fills an instance through the put overloads, calls serialize, and
 * hands the text to write, which swaps a temp file into place. A reader calls read, then parse,
 * then toChannelMap with process liveness and the current time. Booleans travel as "1"/"0" and
 * times as millisecond numbers, which flag, number and text decode with fallbacks instead of
 * throwing.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tunnel state snapshot, stored as a text file of {@code key=value} lines,
 * one per field. Parsing is tolerant: missing keys fall back to defaults and
 * unknown keys are ignored.
 */
public final class TunnelStateSnapshot {

    public static final String FILE_NAME = "nerpa_tunnel_state.txt";
    public static final String FORMAT_VERSION = "1";
    // Reading stops once this many bytes have been collected.
    private static final int MAX_FILE_BYTES = 16 * 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static final String K_VERSION = "v";
    public static final String K_UPDATED_AT = "updatedAt";
    public static final String K_PID = "pid";
    public static final String K_SERVICE_RUNNING = "serviceRunning";
    public static final String K_TUN_UP = "tunUp";
    public static final String K_TUN2SOCKS_UP = "tun2socksUp";
    public static final String K_FD_SENT = "fdSent";
    public static final String K_CORE_RUNNING = "coreRunning";
    public static final String K_EPOCH = "epoch";
    public static final String K_STATE = "state";
    public static final String K_PHASE = "phase";
    public static final String K_RETRY_AT = "retryAt";
    public static final String K_LAST_PROBE_OK = "lastProbeOk";
    public static final String K_LAST_PROBE_AT = "lastProbeAt";
    public static final String K_STOP_REASON = "stopReason";

    /**
     * Insertion-ordered, so serialize emits the version line first and a repeated put replaces a
     * value in its original position.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public TunnelStateSnapshot() {
        values.put(K_VERSION, FORMAT_VERSION);
    }

    /**
     * Keys are stored as given; only the value passes through clean, so a value with a line break
     * cannot split into a second line.
     */
    public TunnelStateSnapshot put(String key, String value) {
        values.put(key, clean(value));
        return this;
    }

    public TunnelStateSnapshot put(String key, boolean value) {
        return put(key, value ? "1" : "0");
    }

    public TunnelStateSnapshot put(String key, long value) {
        return put(key, Long.toString(value));
    }

    public String serialize() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return out.toString();
    }

    /** Tolerant parse: lines without a key before '=' are skipped. */
    public static Map<String, String> parse(String content) {
        Map<String, String> out = new HashMap<>();
        if (content == null) {
            return out;
        }
        // Splitting on "\n" alone leaves a trailing "\r" on CRLF lines; the trim below strips it
        // from values, while keys stay untrimmed.
        for (String line : content.split("\n")) {
            int separator = line.indexOf('=');
            // Requiring separator > 0 drops blank lines and lines starting with '='. Only the
            // first '=' splits, so "a=b=c" gives key "a" and value "b=c", and a repeated key keeps
            // its last value.
            if (separator > 0) {
                out.put(line.substring(0, separator), line.substring(separator + 1).trim());
            }
        }
        return out;
    }

    /**
     * Projects a parsed snapshot onto the channel map. Without a snapshot of
     * the current format, or when the service process is not alive, the
     * lifecycle fields report safe defaults.
     */
    public static Map<String, Object> toChannelMap(
            Map<String, String> snapshot,
            boolean processAlive,
            boolean ownVpnPresent,
            long nowMs) {
        Map<String, Object> out = new HashMap<>();
        // snapshot must be non-null; the empty map that parse returns for "" yields hasSnapshot
        // false, so every lifecycle field below takes its default.
        boolean hasSnapshot = FORMAT_VERSION.equals(snapshot.get(K_VERSION));
        boolean serviceAlive = hasSnapshot && processAlive;

        out.put("snapshotPresent", hasSnapshot);
        out.put("serviceAlive", serviceAlive);
        out.put("ownVpnNetwork", ownVpnPresent);

        out.put("serviceRunning", serviceAlive && flag(snapshot, K_SERVICE_RUNNING));
        out.put("tunUp", serviceAlive && flag(snapshot, K_TUN_UP));
        out.put("tun2socksUp", serviceAlive && flag(snapshot, K_TUN2SOCKS_UP));
        out.put("fdSent", serviceAlive && flag(snapshot, K_FD_SENT));
        out.put("coreRunning", serviceAlive && flag(snapshot, K_CORE_RUNNING));
        out.put("epoch", serviceAlive ? (int) number(snapshot, K_EPOCH, 0) : 0);
        out.put("state", serviceAlive ? text(snapshot, K_STATE, "DISCONNECTED") : "DISCONNECTED");
        // phase tells an alive service with no recorded phase ("idle") apart from no live service
        // at all ("none").
        out.put("phase", serviceAlive ? text(snapshot, K_PHASE, "idle") : "none");

        long retryAt = number(snapshot, K_RETRY_AT, -1);
        // Example: retryAt 10000 and nowMs 7000 give 3000; a retry time already passed clamps to
        // 0, and a missing or non-positive value gives -1.
        out.put("retryInMs",
                serviceAlive && retryAt > 0 ? Math.max(0, retryAt - nowMs) : -1L);
        out.put("lastProbeOk",
                serviceAlive && flag(snapshot, K_LAST_PROBE_OK));
        long probeAt = number(snapshot, K_LAST_PROBE_AT, -1);
        out.put("lastProbeAgeMs",
                serviceAlive && probeAt > 0 ? Math.max(0, nowMs - probeAt) : -1L);
        // Unlike the lifecycle fields, stopReason and snapshotAgeMs need only a current-format
        // snapshot, so a dead process still reports why it stopped and how stale the file is.
        out.put("stopReason", hasSnapshot ? text(snapshot, K_STOP_REASON, "") : "");
        long updatedAt = number(snapshot, K_UPDATED_AT, -1);
        out.put("snapshotAgeMs",
                hasSnapshot && updatedAt > 0 ? Math.max(0, nowMs - updatedAt) : -1L);
        out.put("pid", (int) number(snapshot, K_PID, -1));
        return out;
    }

    /**
     * Writes to a sibling temp file, then renames it over the target, so a
     * reader does not observe a half-written file.
     */
    public static void write(File dir, String content) throws IOException {
        File target = new File(dir, FILE_NAME);
        File temp = new File(dir, FILE_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(content.getBytes(UTF8));
            // Forcing the bytes to storage before the rename keeps the renamed file from appearing
            // with content not yet written out.
            out.getFD().sync();
        }
        if (!temp.renameTo(target)) {
            // Fall back to delete-then-rename. Not atomic; a reader that finds
            // no file sees it as serviceAlive=false.
            if (!target.delete() || !temp.renameTo(target)) {
                throw new IOException("rename failed");
            }
        }
    }

    /** Returns the file content, or "" when absent or unreadable. */
    public static String read(File dir) {
        File target = new File(dir, FILE_NAME);
        if (!target.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(target)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The cap is checked before each write, so collection ends at the first chunk read
            // after 16 KiB has been collected, and at most one extra buffer lands beyond it; a
            // read returning 0 or -1 also ends the loop.
            while ((read = in.read(buffer)) > 0 && out.size() < MAX_FILE_BYTES) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), UTF8);
        } catch (IOException e) {
            // Any read failure collapses to "", which parse turns into an empty map and
            // toChannelMap into no snapshot.
            return "";
        }
    }

    private static String clean(String value) {
        // For example "a\r\nb" becomes "a  b", keeping each field on one line of the serialized
        // text.
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }

    private static boolean flag(Map<String, String> snapshot, String key) {
        return "1".equals(snapshot.get(key));
    }

    private static long number(Map<String, String> snapshot, String key, long fallback) {
        String raw = snapshot.get(key);
        // Empty or non-numeric values such as "abc" fall back instead of throwing, so a damaged
        // field costs only that field.
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String text(Map<String, String> snapshot, String key, String fallback) {
        String raw = snapshot.get(key);
        return raw == null || raw.isEmpty() ? fallback : raw;
    }
}
