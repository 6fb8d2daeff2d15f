package com.solrafen.aura.nodestatus;

/**
 * Generic enum for reporting on a service's health.
 */
public enum ServiceState {
    HEALTHY, // No issues
    /**
     * Does not mark the node impaired. Only other states do.
     */
    UNKNOWN, // Can't query the service state
    ERROR, // service has reported an error.
}
