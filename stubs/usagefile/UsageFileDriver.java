/*
 * Stand-in for SQL Server, which cannot run here: a JDBC driver for URLs
 * "jdbc:usagefile:PATH". Its connections are valid, its prepared statements keep the values set
 * on them, and each executeUpdate appends one line with those values to the file and answers one
 * row. It does not parse SQL.
 */
package usagefile;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * JDBC driver that writes the values of each update as a tab-separated line to a file.
 */
public class UsageFileDriver implements Driver {

    private static final String PREFIX = "jdbc:usagefile:";

    static {
        try {
            DriverManager.registerDriver(new UsageFileDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String p_Url, Properties p_Info) throws SQLException {
        if (!acceptsURL(p_Url)) {
            return null;
        }
        Path file = Paths.get(p_Url.substring(PREFIX.length()));
        return proxy(Connection.class, (p_Proxy, p_Method, p_Args) -> {
            switch (p_Method.getName()) {
                case "isValid":
                    return true;
                case "prepareStatement":
                    // The SQL text passed to prepareStatement is ignored in this stub, unlike the
                    // SQL Server driver, which sends it to the server to run.
                    return statement(file);
                case "close":
                    return null;
                default:
                    throw new SQLFeatureNotSupportedException(p_Method.getName());
            }
        });
    }

    /**
     * A statement that keeps its parameters by index and writes them on executeUpdate.
     */
    private static PreparedStatement statement(Path p_File) {
        Map<Integer, Object> values = new TreeMap<>();
        return proxy(PreparedStatement.class, (p_Proxy, p_Method, p_Args) -> {
            String name = p_Method.getName();
            if (name.startsWith("set") && p_Args != null && p_Args.length == 2 && p_Args[0] instanceof Integer) {
                // A call of setNull(index, type) stores the type code as the value in this stub,
                // whereas JDBC drivers bind SQL NULL.
                values.put((Integer) p_Args[0], p_Args[1]);
                return null;
            }
            switch (name) {
                case "executeUpdate":
                    StringBuilder line = new StringBuilder();
                    for (Object value : values.values()) {
                        line.append(line.length() > 0 ? "\t" : "").append(value);
                    }
                    try {
                        Files.write(p_File, (line + "\n").getBytes(StandardCharsets.UTF_8),
                                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (IOException ex) {
                        throw new SQLException("Cannot write [" + p_File + "]", ex);
                    }
                    // Every update reports one affected row in this stub, whereas the SQL Server
                    // driver returns the count the statement actually changed.
                    return 1;
                case "close":
                    return null;
                default:
                    throw new SQLFeatureNotSupportedException(name);
            }
        });
    }

    private static <T> T proxy(Class<T> p_Type, InvocationHandler p_Handler) {
        return p_Type.cast(Proxy.newProxyInstance(UsageFileDriver.class.getClassLoader(),
                                                  new Class<?>[] { p_Type }, p_Handler));
    }

    @Override
    public boolean acceptsURL(String p_Url) {
        return p_Url != null && p_Url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String p_Url, Properties p_Info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
