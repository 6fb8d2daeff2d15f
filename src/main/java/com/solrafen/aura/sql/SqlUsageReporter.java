/*
 * Writes a user's usage counters to a SQL table through a MERGE that adds them to that user's row
 * for the current UTC date, creating the row if absent. report passes the four getReported* values
 * of the incoming PendingUsage to reportUsage. It returns them all only when the statement changed
 * a row, otherwise an empty result. Each attempt opens a new connection from the configured string
 * and closes it before the next, up to MAX_ATTEMPTS times.
 */
package com.solrafen.aura.sql;

import com.solrafen.aura.UsageReporter;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.datastore.PendingUsage;
import com.solrafen.aura.model.NodeInfo;
import com.google.inject.Inject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlUsageReporter implements UsageReporter
{
    private static final Logger LOG = LoggerFactory.getLogger(SqlUsageReporter.class);

    /**
     * Exceptions and invalid connections use up an attempt; a statement that runs but affects no
     * rows returns false without another try.
     */
    private static final int MAX_ATTEMPTS = 3;


    private final AppConfig m_Config;
    /**
     * Read once at construction; when null, reportUsage returns false at once and nothing is
     * reported.
     */
    private String m_ConnStr;
    /**
     * Holds the connection of the latest attempt; reportUsage closes it in its finally block and
     * destroy closes it again, which JDBC treats as a no-op on a closed connection.
     */
    private Connection m_Conn;

    @Inject
    public SqlUsageReporter(AppConfig p_Config) {
        m_Config = p_Config;
        // Get connection string from config
        m_ConnStr = m_Config.getSqlConnection();
    }

    @Override
    public void destroy() {
        if (m_Conn != null) {
            try {
                m_Conn.close();
            } catch (Exception e) {
                LOG.debug("Failed to close SQL connection: " + e);
            }
        }
    }

    @Override
    public PendingUsage report(NodeInfo p_NodeInfo,
                               String p_UserId,
                               PendingUsage p_Usage) {
        PendingUsage reported = new PendingUsage();

        // The values logged and stored are the getReported* counters of the input, not its pending
        // ones.
        LOG.info("Reporting usage to SQL" +
                 " [t/i/o/c=" +
                 p_Usage.getReportedBytes() + "/" +
                 p_Usage.getReportedBytesIn() + "/" +
                 p_Usage.getReportedBytesOut() + "/" +
                 p_Usage.getReportedComputeUnits() + "]" +
                 " user [" +  p_UserId +
                 "] node uuid [" + p_NodeInfo.getUUID() + "]");

        // All four counters are copied together, so the result is all or nothing.
        if (reportUsage(p_UserId, p_Usage, p_NodeInfo.getUUID())) {
            reported.addReportedBytes(p_Usage.getReportedBytes());
            reported.addReportedBytesIn(p_Usage.getReportedBytesIn());
            reported.addReportedBytesOut(p_Usage.getReportedBytesOut());
            reported.addReportedComputeUnits(p_Usage.getReportedComputeUnits());
        }

        return reported;
    }


    private boolean reportUsage(String p_User,
                                PendingUsage p_Usage,
                                String p_NodeId)
    {
        if (m_ConnStr == null) {
            return false;
        }
        PreparedStatement stmt;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                LOG.info("Attempt: " + attempt);
                // Establish connection
                m_Conn = DriverManager.getConnection(m_ConnStr);
                // isValid waits at most 5 seconds; an invalid connection logs an error and moves
                // on to the next attempt.
                if (m_Conn != null && m_Conn.isValid(5)) {
                    // Get current date in ISO format in UTC
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    df.setTimeZone(tz);
                    // Formatted in UTC as yyyy-MM-dd, so the day does not depend on the server's
                    // time zone; two reports for the same user on the same UTC day add into one
                    // row.
                    String nowAsISO = df.format(new Date());
                    // Add the usage to the user's row for the day, creating it if missing
                    String mergeQuery = "MERGE dbo.AggregateUsage AS au " +
                            "USING (SELECT " +
                            "? as [user_id], " +
                            "? as [date], " +
                            "? as [bytes_transferred]," +
                            "               " +
                            "? as [bytes_in], " +
                            "? as [bytes_out], " +
                            "? as [compute_units]) as src ON (au.[user_id] = src.[user_id] AND au.[date] = src.[date]) " +
                            " WHEN MATCHED THEN " +
                            " UPDATE SET " +
                            "   au.[user_id] = src.[user_id], au.[date] = src.[date], " +
                            "   au.[bytes_transferred] = au.[bytes_transferred] + src.[bytes_transferred], " +
                            "   au.[bytes_in] = au.[bytes_in] + src.[bytes_in], " +
                            "   au.[bytes_out] = au.[bytes_out] + src.[bytes_out], " +
                            "   au.[compute_units] = au.[compute_units] + src.[compute_units] " +
                            " WHEN NOT MATCHED THEN " +
                            "   INSERT ([user_id], [date], [bytes_transferred], [bytes_in], [bytes_out], [compute_units]) " +
                            "  VALUES ([user_id], [date], [bytes_transferred], [bytes_in], [bytes_out], [compute_units]);";
                    // Get the statement
                    stmt = m_Conn.prepareStatement(mergeQuery);
                    // Populate values
                    stmt.setString(1, p_User);
                    // Parameters follow the USING column order: user, date, total bytes, bytes in,
                    // bytes out, compute units.
                    stmt.setString(2, nowAsISO);
                    stmt.setLong(3, p_Usage.getReportedBytes());
                    stmt.setLong(4, p_Usage.getReportedBytesIn());
                    stmt.setLong(5, p_Usage.getReportedBytesOut());
                    stmt.setLong(6, p_Usage.getReportedComputeUnits());
                    // Execute query or update
                    int count = stmt.executeUpdate();
                    stmt.close();
                    LOG.info("SQL rows affected: " + count);
                    // Returns from inside the try, so the finally block still closes the
                    // connection.
                    return count > 0;
                } else {
                    LOG.error("Failed to open SQL connection");
                }
            } catch (Exception ex) {
                // Any failure is logged with its stack trace and the loop tries again with a fresh
                // connection.
                LOG.info("Stacktrace:", ex);
            } finally {
                if (m_Conn != null) {
                    try {
                        m_Conn.close();
                    } catch (Exception e) {
                        LOG.debug("Failed to close SQL connection: " + e);
                    }
                }
            }
        }
        // Reached only after every attempt failed or had no valid connection.
        return false;
    }
}
