package com.solrafen.aura;

import com.solrafen.aura.config.NodeConfig;
import com.solrafen.aura.model.UsageData;
import com.solrafen.aura.model.WorkloadData;

/**
 * Collect and report usage for a given node
 */
public interface UsageCollector {
  /**
   * Main method for reporting usage
   *
   * @param p_Context collector-context
   */
  void collectUsage(CollectorContext p_Context);

  /**
   * shutdown method
   */
  void destroy();

  /**
   * Context passed between methods
   */
  class CollectorContext {
    private final NodeConfig m_NodeConfig;
    private final UsageData  m_UsageData;
    private final WorkloadData m_WorkloadData;

    /**
     * Constructor
     *
     * @param p_NodeConfig
     */
    public CollectorContext(NodeConfig p_NodeConfig) {
      m_NodeConfig = p_NodeConfig;
      // Each context starts with its own empty usage and workload objects; collectors fill them
      // through the getters, and the references never change.
      m_UsageData = new UsageData();
      m_WorkloadData = new WorkloadData();
    }

    /**
     * @return configuration of Node being reported on
     */
    public NodeConfig getNodeConfig() {
      return m_NodeConfig;
    }

    /**
     * @return iteration-token assigned during collection,
     * and required for next stage to decide which data to include
     * in report.
     */
    public String getIterationToken() {
      // Kept in the node config, which the datastore loads and stores; null if never set.
      return m_NodeConfig.getSessionIterationToken();
    }

    /**
     * Set iteration-token for identifying which sessions have already been captured
     *
     * @param p_IterationToken token
     */
    public void setIterationToken(String p_IterationToken) {
      m_NodeConfig.setSessionIterationToken(p_IterationToken);
    }

    /**
     * Obtain previously consolidated usage-data
     *
     * @return the accumulated usage-data object
     */
    public UsageData getUsageData() {
      return m_UsageData;
    }

    public WorkloadData getWorkloadData() {
      return m_WorkloadData;
    }
  }

}
