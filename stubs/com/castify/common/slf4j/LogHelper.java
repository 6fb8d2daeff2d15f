/*
 * Stand-in for the logging helper of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.slf4j;

import org.slf4j.Logger;

/**
 * Logs an exception in one line, with its stack trace only at debug level.
 */
public class LogHelper {

    /**
     * @param p_Log logger
     * @param p_Message message
     * @param p_Ex exception
     */
    public static void warn(Logger p_Log, String p_Message, Throwable p_Ex) {
        p_Log.warn(p_Message + ": " + p_Ex);
        p_Log.debug("Stacktrace:", p_Ex);
    }

    /**
     * @param p_Log logger
     * @param p_Message message
     * @param p_Ex exception
     */
    public static void error(Logger p_Log, String p_Message, Throwable p_Ex) {
        p_Log.error(p_Message + ": " + p_Ex);
        p_Log.debug("Stacktrace:", p_Ex);
    }
}
