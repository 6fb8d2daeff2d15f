package com.solrafen.aura;

import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.WorkloadData;

/**
 * Interface to report workload data
 */
public interface WorkloadReporter {
  /**
   * Report workload statistics
   *
   * @param p_Node          node to report data for
   * @param p_Workload The data to report
   */
  void report(NodeInfo p_Node, WorkloadData p_Workload);

  /**
   * shutdown method
   */
  void destroy();
}
