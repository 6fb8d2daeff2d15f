package com.solrafen.aura.nodestatus;

/**
 * An enum for reporting general node health/status.
 */
public enum NodeHealth {
    /**
     * Reported while no service is in a state other than HEALTHY or UNKNOWN.
     */
    HEALTHY,
    IMPAIRED,
}
