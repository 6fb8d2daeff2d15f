package com.solrafen.aura.nodestatus;

import java.util.HashMap;

/**
 * Report the state of all the services on this node.
 */
public class NodeStateReport {
    
    /**
     * Holds one report per service. A newer report replaces the older one.
     */
    private final HashMap<Service, ServiceStateReport> m_ServiceStates = new HashMap<>();
    
    public synchronized void reportServiceState (ServiceStateReport p_Report) {
	m_ServiceStates.put(p_Report.getService(), p_Report);
    }
    
    /**
     * Indicate the general node health.
     * @return HEALTHY if all services are healthy or unknown, IMPAIRED if any service is in another state.
     */
    public synchronized NodeHealth getNodeHealth() {
	// An empty report counts as healthy, and so does UNKNOWN.
	for (ServiceStateReport report : m_ServiceStates.values()) {
	    if (report.getState() != ServiceState.HEALTHY && report.getState() != ServiceState.UNKNOWN)
		return NodeHealth.IMPAIRED;
	}
	return NodeHealth.HEALTHY;
    }
    
    /**
     * @return String summarizing all of the service states.
     */
    public synchronized String getServiceStateSummary() {
	StringBuilder sb = new StringBuilder();
	// Line order follows HashMap iteration, not Service order.
	for (ServiceStateReport report : m_ServiceStates.values()) {
	    if (sb.length() > 0)
		sb.append("\n");
	    sb.append(report.getStateSummary());
	}
	return sb.toString();
    }
    
    public synchronized NodeStateReport copy () {
	NodeStateReport copy = new NodeStateReport ();
	// Copies the map but shares the report objects, whose fields are final.
	copy.m_ServiceStates.putAll(m_ServiceStates);
	return copy;
    }
    
    @Override
    public String toString () {
	return getNodeHealth() + "\n" + getServiceStateSummary();
    }
}
