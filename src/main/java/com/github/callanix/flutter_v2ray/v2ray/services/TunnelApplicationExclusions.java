/*
 * Builds the list of packages kept out of the tunnel from the configured list. Each name is
 * trimmed, null, blank and duplicate entries are dropped, and the owner package is always removed
 * so it never appears in the result.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class TunnelApplicationExclusions {

    private TunnelApplicationExclusions() {
    }

    public static List<String> withoutServicePackage(
            String ownerPackage,
            List<String> configuredBlockedApps
    ) {
        // LinkedHashSet drops duplicates after trimming and keeps first-seen order. For example,
        // [" a ", "a", "owner"] with owner "owner" gives ["a"].
        LinkedHashSet<String> blockedApps = new LinkedHashSet<>();
        String owner = normalize(ownerPackage);
        if (configuredBlockedApps != null) {
            for (String packageName : configuredBlockedApps) {
                String normalized = normalize(packageName);
                if (normalized != null && !normalized.equals(owner)) {
                    blockedApps.add(normalized);
                }
            }
        }
        return new ArrayList<>(blockedApps);
    }

    private static String normalize(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
