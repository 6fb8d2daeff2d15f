/*
 * Stand-in for the SafeNet Cloud Connect client's error codes, which no package registry serves.
 */
package com.solrafen.safenet.cloudconnect;

/**
 * Kinds of licence server failures.
 */
public enum ErrorCode {
    UNKNOWN
}
