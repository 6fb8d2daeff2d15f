package com.solrafen.aura.config;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses URI strings that point to target nodes:
 *      [http[s]://][USER:PASSWORD@]HOST[:PORT]
 *  URIs are separated by unescaped semicolons.
 *
 * Examples: "host1:40001", "user:pass@host",
 *      "http://host:40001;user:password@host2".
 */
public class TargetNodeConfigParser {

    final private static Logger LOG =
        LoggerFactory.getLogger(TargetNodeConfigParser.class);

    /**
     * @param p_Spec A spec that contains one or more URIs, separated with
     * an unescaped semicolon. Empty URIs are ignored.
     * If the spec is null, null will be returned.
     * @param p_DefaultPort Default target port to be used if not specified
     * in the URI.
     * @throws IllegalArgumentException if the spec is empty or on any
     * URI parsing error.
     * @return array of parsed NodeConfigs in the order of occurrence in
     * the spec or null if none was found.
     */
    public static NodeConfig[] parse(
        String p_Spec,
        int p_DefaultPort) {
        // Null gives null and blank throws. Separators alone give null, because empty URIs are
        // skipped.
        if(p_Spec == null) {
            return null;
        }
        p_Spec = p_Spec.trim();
        if(p_Spec.length() == 0) {
            throw new IllegalArgumentException("Target host spec is empty!");
        }

        ArrayList<NodeConfig> nodeConfigList = new ArrayList<NodeConfig>();
        int pos = 0;
        int off = 0; // search offset relative to pos, past escaped separators
        // pos marks the start of the current URI, and off lets the search skip escaped ';'. For
        // "a\;b;c", the ';' at index 2 is skipped (off=3), "a\;b" is cut at index 4 and unescaped
        // to "a;b", and "c" follows.
        while(pos + off < p_Spec.length()) {
            NodeConfig config = null;
            int idx = p_Spec.indexOf(';', pos + off);
            if(idx == -1) {
                // no more separator
                config = parseNodeConfigUri(p_Spec.substring(pos), p_DefaultPort);
                pos = p_Spec.length();
                off = 0;
            } else if(idx == pos) {
                LOG.warn("Ignoring empty URI at pos [" +
                         pos + "] in [" + p_Spec + "]");
                pos = idx + 1;
            } else if(p_Spec.charAt(idx - 1) == '\\') {
                off = idx + 1 - pos;
            } else {
                config = parseNodeConfigUri(p_Spec.substring(pos, idx), p_DefaultPort);
                pos = idx + 1;
                off = 0;
            }
            if(config != null) {
                nodeConfigList.add(config);
            }
        }
        if(nodeConfigList.isEmpty()) {
            return null;
        }
        return nodeConfigList.toArray(new NodeConfig[nodeConfigList.size()]);
    }

    /**
     * @param p_Uri URI string
     * @param p_DefaultPort Default target port
     * @return Parsed NodeConfig
     */
    private static NodeConfig parseNodeConfigUri(
        String p_Uri,
        int p_DefaultPort) {
        String[] hostAndPort = null;
        String[] userAndPass = null;
        String user = null;
        String pass = null;
        int port = p_DefaultPort;
        boolean https = false;

        String errmsg = "Invalid target host uri [" + p_Uri + "]: ";

        // skip protocol prefix
        int pos = 0;
        if(p_Uri.startsWith("http")) {
            if(p_Uri.startsWith("https://")) {
                pos = 8;
                https = true;
            } else if(p_Uri.startsWith("http://")) {
                pos = 7;
            }
        }

        // split user:pass@host
        String[] vals = split(p_Uri, '@', pos);
        if(vals[1] != null) {
            // Splits at the first unescaped ':', so a user name needs "\:" while the password may
            // contain plain colons.
            userAndPass = split(vals[0] == null ? "" : vals[0], ':', 0);
            // "u@h" and "@h" are rejected, but "u:@h" yields an empty password.
            if(userAndPass[1] == null) {
                throw new IllegalArgumentException(errmsg + "no password specified");
            }
            user = userAndPass[0];
            pass = userAndPass[1];
            hostAndPort = split(vals[1], ':', 0);
        } else { // no user specified
            hostAndPort = split(vals[0], ':', 0);
        }

        // split host:port
        if(hostAndPort[0] == null || hostAndPort[0].length() == 0) {
            throw new IllegalArgumentException(errmsg + "empty hostname");
        }
        // The port follows the first unescaped ':', so an IPv6 host must escape its colons. "h:"
        // fails because "" is not a number, and the port range is not checked.
        if(hostAndPort[1] != null) {
            try {
                port = Integer.parseInt(hostAndPort[1]);
            } catch(Exception ex) {
                throw new IllegalArgumentException(errmsg +
                                                   "Invalid target port [" +
                                                   hostAndPort[1] + "]");
            }
        }

        return new NodeConfig(
            unescape(hostAndPort[0]),
            port,
            unescape(user),
            unescape(pass),
            https);
    }

    /**
     * Each backslash is dropped and the next character kept literally, so "\\\\" becomes "\\". A
     * trailing lone backslash is dropped.
     */
    private static String unescape(
        String p_String) {
        if(p_String == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean skipped = false;
        for(char c : p_String.toCharArray()) {
            if(c == '\\' && !skipped) {
                // this is the escape character, skip it once
                skipped = true;
            } else {
                skipped = false;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Split string at first unescaped instance of separator
     * @param p_Value String to split
     * @param p_Separator char to split p_Value at
     * @param p_StartPos Start position of search
     * @return array of size 2 filled in with pre/post values at first
     * unescaped separator. If separator is not found, the whole value ends up
     * in index 0. null at index 0 indicates an empty leading part, null at
     * index 1 that no separator was found.
     */
    private static String[] split(
        String p_Value,
        char p_Separator,
        int p_StartPos) {
        String[] res = new String[2];
        // Each escaped pair is replaced by two placeholder characters of the same length. Indices
        // found in ref are valid in p_Value, and escaped separators are never found. For example,
        // "a\@b@c" splits at index 4.
        String ref = p_Value.replaceAll("\\\\.", "xx");
        int idx = ref.indexOf(p_Separator, p_StartPos);
        if(idx == -1) {
            res[0] = p_Value.substring(p_StartPos);
        } else {
            if(idx > p_StartPos) {
                res[0] = p_Value.substring(p_StartPos, idx);
            }
            if(idx < p_Value.length()) {
                res[1] = p_Value.substring(idx + 1);
            }
        }
        return res;
    }

}
