package com.solrafen.aura;

import com.solrafen.aura.datastore.PendingUsage;
import com.solrafen.aura.model.NodeInfo;

/**
 * Usage reporting strategy
 */
public interface UsageReporter {
	/**
	 * shutdown method
	 */
	void destroy();

	/**
	 * Main method to push consolidated event usage-data
	 *
	 * @param p_Node          Node being reported on
	 * @param p_User          User being reported on
	 * @param p_PendingUsage  Usage-data to report
	 * @return PendingUsage object indicating what data is left to report
	 */
	PendingUsage report(NodeInfo p_Node, String p_User, PendingUsage p_PendingUsage);

}
