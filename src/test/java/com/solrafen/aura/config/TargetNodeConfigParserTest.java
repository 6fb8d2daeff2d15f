/*
 * Checks TargetNodeConfigParser.parse. It turns a ;-separated list of node URIs into NodeConfig
 * entries and applies the given default port when an entry names none.
 */
package com.solrafen.aura.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Rules of parsing the target node URIs.
 */
class TargetNodeConfigParserTest {

    @Test
    void parsesSeveralUris() {
        // The empty entry between ;; is skipped, so four slots give 3 nodes. Only the first : of
        // the user info splits user from password, so p:w stays the password. The base URI leaves
        // out the credentials.
        NodeConfig[] nodes = TargetNodeConfigParser.parse(
            "host1;https://admin:p:w@host2:8443;;http://host3:123", 40001);
        assertEquals(3, nodes.length);
        assertEquals("host1", nodes[0].getHost());
        assertEquals(40001, nodes[0].getPort());
        assertNull(nodes[0].getUser());
        assertFalse(nodes[0].isHttpsEnabled());
        assertEquals("admin", nodes[1].getUser());
        assertEquals("p:w", nodes[1].getPassword());
        assertTrue(nodes[1].isHttpsEnabled());
        assertEquals("https://host2:8443", nodes[1].getBaseUri());
        assertEquals("http://host3:123", nodes[2].getBaseUri());
    }

    @Test
    void unescapesSeparators() {
        // A backslash escapes :, ; and @, so these characters can appear in the user and password
        // without splitting the spec.
        NodeConfig[] nodes = TargetNodeConfigParser.parse("us\\:er:pa\\;ss\\@x@host", 1);
        assertEquals(1, nodes.length);
        assertEquals("us:er", nodes[0].getUser());
        assertEquals("pa;ss@x", nodes[0].getPassword());
        assertEquals("host", nodes[0].getHost());
    }

    @Test
    void refusesMalformedUris() {
        // null input gives null, not an empty array. A user without a password, a port that is not
        // a number, and an empty host each throw IllegalArgumentException.
        assertNull(TargetNodeConfigParser.parse(null, 1));
        assertThrows(IllegalArgumentException.class, () -> TargetNodeConfigParser.parse("user@host", 1));
        assertThrows(IllegalArgumentException.class, () -> TargetNodeConfigParser.parse("host:port", 1));
        assertThrows(IllegalArgumentException.class, () -> TargetNodeConfigParser.parse("u:p@:80", 1));
    }
}
