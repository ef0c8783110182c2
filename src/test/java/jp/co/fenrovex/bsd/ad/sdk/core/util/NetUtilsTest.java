package jp.co.fenrovex.bsd.ad.sdk.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class NetUtilsTest {
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void findSequenceFindsTheHeaderOnlyWhenWhole() {
        // a reply whose last byte merely starts the pattern is not a reply
        assertNull(NetUtils.findSequence(bytes("BJNP"), bytes("xxxxB"), 4));
        // a mismatch is tried again as the start of the pattern
        assertArrayEquals(bytes("BJNP!"), NetUtils.findSequence(bytes("BJNP"), bytes("BBJNP!"), 4));
    }
}
