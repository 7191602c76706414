/*
 * Job 5: the configured apps kept out of the tunnel, never the service's own package.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class TunnelApplicationExclusionsTest {

    @Test
    public void ownPackageBlanksAndDuplicatesAreDropped() {
        assertEquals(Arrays.asList("a.b", "c.d"),
                TunnelApplicationExclusions.withoutServicePackage(" own.app ",
                        Arrays.asList(" a.b ", null, "own.app", " ", "a.b", "c.d")));
        assertEquals(Collections.emptyList(),
                TunnelApplicationExclusions.withoutServicePackage("own.app", null));
    }
}
