/*
 * Finds each occurrence of a marker character in a text, by default the Unicode replacement
 * character, and reports its offset, 1-based line and column, and a snippet of nearby text clipped
 * to its own line. getOccurences walks the text with a tokenizer that returns newlines and the
 * marker as separate tokens, tracking the running offset and line start, and nextEol bounds each
 * snippet. Results collect in Occurrences, whose text form listUtf8Repairs returns. A failure
 * during the scan is logged and the occurrences found so far are returned.
 */
package com.solrafen.aura.usage.rest;

import com.castify.common.slf4j.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairAnalyzer {

    private static final Logger LOG = LoggerFactory.getLogger(RepairAnalyzer.class);


    /** replacement char for invalid UTF encoding */
    public static final char UTF_REPLACEMENT_CHAR = '\ufffd';

    /**
     * analyze content and render occurrence of UTF specific replacement char for display in UI
     *
     * @param p_Text    original potentially repaired content
     * @param p_Context number of char to show left and right of each occurrence
     * @return rendering for UI presentation
     */
    public static String listUtf8Repairs(String p_Text, int p_Context) {
        return getOccurences(p_Text, UTF_REPLACEMENT_CHAR, p_Context).toString();
    }

    /**
     * analyze text and find all occurrence of replacement char and also compute line and col info
     *
     * @param p_Text the text value to analyze for repairs
     * @param p_Replacement the repair indicator char
     * @param p_Context number of char to show left and right of each occurrence
     * @return preprocessed structure with all repairs listed and line and col info computed
     */
    public static Occurrences getOccurences(String p_Text, char p_Replacement, int p_Context) {

        Occurrences res = new Occurrences();

        try {
            // Returning the delimiters as tokens gives each newline and each marker its own token,
            // while the text between them comes as one token, so charCount is always the offset of
            // the current token.
            StringTokenizer st = new StringTokenizer(p_Text, "\n" + p_Replacement, true);

            int charCount = 0;
            int startOfLine = 0;
            int lineCount = 1;
            while(st.hasMoreTokens()) {
                String token = st.nextToken();

                // A longer token cannot be the marker, because the marker is a delimiter and
                // always comes back alone.
                if (token.length() == 1 && p_Replacement == token.charAt(0)) {
                    StringBuilder sb = new StringBuilder();

                    // The snippet starts up to p_Context chars back but never before the line
                    // start; "..." shows that text was cut, e.g. a marker at offset 10 on a line
                    // starting at 4 with context 3 starts at 7 and gets the prefix.
                    int startIdx = Math.max(startOfLine, charCount - p_Context);
                    if (startIdx != startOfLine)
                        sb.append("...");

                    int eol = nextEol(p_Text, charCount);
                    // The end is exclusive and includes the marker: with context 3, offset 10 and
                    // line end 20, endIdx is 14, so offsets 7 to 13 give three chars, the marker,
                    // then three chars.
                    int endIdx = Math.min(charCount + p_Context + 1, eol);
                    sb.append(p_Text.substring(startIdx, endIdx));
                    if (endIdx != eol)
                        sb.append("...");

                    // The column is 1-based: a marker at offset 10 on a line starting at offset 4
                    // gets column 7.
                    res.add(new Occurrence(charCount, lineCount, charCount-startOfLine + 1, sb.toString()));

                } else if ("\n".equals(token)) {
                    // The next line begins just past this newline, whose offset is charCount.
                    startOfLine = charCount + 1;
                    lineCount++;
                }

                charCount += token.length();
            }
        } catch(Throwable ex) {
            // A null text makes the tokenizer throw and lands here too; the scan stops and the
            // partial result is still returned.
            LogHelper.warn(LOG, "Unable to list repairs", ex);
        }

        return res;
    }

    /**
     * Finds the first newline at or after p_StartPos, stepping back over a preceding carriage
     * return so a CRLF ending stays out of the snippet. With no newline left, the text length is
     * the end, and a newline at index 0 is returned as is.
     */
    private static int nextEol(String p_Text, int p_StartPos) {
        int idx = p_Text.indexOf('\n', p_StartPos);

        if (idx < 0) {
            return p_Text.length();

        } else if (idx == 0) {
            return 0;

        } else if (p_Text.charAt(idx-1) == '\r')
            return idx - 1;

        return idx;
    }

    public static class Occurrences {

        private final ArrayList<Occurrence> m_Occurrences = new ArrayList<>();

        public void add(Occurrence p_Occurrence) {
            m_Occurrences.add(p_Occurrence);
        }

        /**
         * Returns the backing list itself, so changes made by callers show up in this collection.
         */
        public List<Occurrence> getOccurrences() {
            return m_Occurrences;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Each occurrence is followed by a newline, in scan order; with no occurrences the
            // result is an empty string.
            for(Occurrence o : m_Occurrences) {
                sb.append(o).append("\n");
            }
            return sb.toString();
        }

    }

    /**
     * Immutable record of one match: its offset in the text, its line and column, and the clipped
     * snippet.
     */
    public static class Occurrence {

        private final int m_CharPos;
        private final int m_Line;
        private final int m_Column;
        private final String m_Context;

        public Occurrence(int p_CharPos, int p_Line, int p_Column, String p_Context) {
            m_CharPos = p_CharPos;
            m_Line = p_Line;
            m_Column = p_Column;
            m_Context = p_Context;
        }

        public int getCharPos() {
            return m_CharPos;
        }

        public int getLine() {
            return m_Line;
        }

        public int getColumn() {
            return m_Column;
        }

        public String getContext() {
            return m_Context;
        }

        @Override
        public String toString() {
            return "charpos " + m_CharPos + ", line " + m_Line + ", col " + m_Column + ": [" + m_Context + "]";
        }

        @Override
        public int hashCode() {
            // equals and hashCode both use all four fields, treating a null context as 0 or as a
            // match for another null, so equal occurrences hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + m_CharPos;
            result = prime * result + m_Column;
            result = prime * result + ((m_Context == null) ? 0 : m_Context.hashCode());
            result = prime * result + m_Line;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Occurrence other = (Occurrence) obj;
            if (m_CharPos != other.m_CharPos)
                return false;
            if (m_Column != other.m_Column)
                return false;
            if (m_Context == null) {
                if (other.m_Context != null)
                    return false;
            } else if (!m_Context.equals(other.m_Context))
                return false;
            if (m_Line != other.m_Line)
                return false;
            return true;
        }

    }

}
