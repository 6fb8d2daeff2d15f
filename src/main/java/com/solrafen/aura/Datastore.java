package com.solrafen.aura;

import com.solrafen.aura.config.NodeConfig;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.UsageData;

/**
 * Simple in-mem-store
 */
public interface Datastore {
  /**
   * Init method
   */
  void init();

  /**
   * Returns Node info by either ID or IP
   *
   * @param p_NodeConfig node-config to obtain info for
   * @return matching node info
   */
  NodeInfo getNodeInfo(NodeConfig p_NodeConfig);

  /**
   * Obtain base-numbers or session-IDs, to start the next calculation from,
   * from persistant-store for specified node,
   * @param p_NodeConfig node to load iteration-token for
   */
  void loadSessionIterationToken(NodeConfig p_NodeConfig);

  /**
   * Store session base-numbers or highest session-IDs,
   * to start the next calculation from,
   * @param p_NodeConfig node to store session-tokens for.
   */
  void storeSessionIterationToken(NodeConfig p_NodeConfig);

  /**
   * shutdown method
   */
  void destroy();

  /**
   * Retrieve entitlement ID for user.
   *
   * @param p_User user name to look up
   * @return entitlement id associated to user.
   */
  String getEntitlementId(String p_User);

  /**
   * Collect usage for specified Node
   *
   * @param p_Node          Node to collect data from
   * @param p_UsageData     usage-data to consolidate
   * @param p_UsageReporter options to publish event data
   */
  void updateUsage(NodeInfo p_Node, UsageData p_UsageData, UsageReporter p_UsageReporter);

  /**
   * Encourage reporting of pending usage
   *
   * @param p_Node          Node to report usage for
   * @param p_UsageReporter options to publish event data
   */
  void reportPendingUsage(NodeInfo p_Node, UsageReporter p_UsageReporter);
}
