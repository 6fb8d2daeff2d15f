package com.solrafen.aura;

import com.solrafen.aura.nodestatus.NodeStateReport;

/**
 * Perform health check to determine whether service state is healthy or not.
 */
public interface HealthChecker {
  /**
   * Get current state of service-agent and its service
   *
   * @return
   */
  NodeStateReport getStateReport();
}
