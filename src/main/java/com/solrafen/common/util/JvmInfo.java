package com.solrafen.common.util;

/**
 * Holds information about the JVM execution environment, primarily the Id of the
 * process.
 */
public class JvmInfo  {
    private static final String UNKNOWN = "n/a";
    
    /** A unique UUID instance for the JVM, and can be used if no PID is found */
    public static final String UUID = java.util.UUID.randomUUID().toString();
    
    /** The pid of the current daemon process */
    public static final String PID = System.getProperty("commons.daemon.process.id", UNKNOWN);
    
    /** The pid of the platform acting as parent to the current daemon process */
    public static final String PARENT_PID = System.getProperty("commons.daemon.process.parent", UNKNOWN);
    
    /** "PID/PARENT_PID" if the PID is known, the UUID otherwise. */
    public static final String ID = UNKNOWN.equals(PID) ? UUID : PID + "/" + PARENT_PID;
}
