/*
 * Immutable record of one service's state with an optional error message, built by checkers and
 * stored per service in a node report. toString and getStateSummary give the same fields in two
 * text forms; the summary adds a colon after the service name.
 */
package com.solrafen.aura.nodestatus;

/**
 * A class for reporting the state of a node service.
 */
public class ServiceStateReport {
    
    private final Service m_Service;
    private final ServiceState m_State;
    private final String m_ErrorMsg;
    
    public ServiceStateReport(Service p_Service, ServiceState p_State) {
	// Leaves the error message null, so neither text form appends one.
	this(p_Service, p_State, null);
    }
    
    public ServiceStateReport(Service p_Service, ServiceState p_State, String p_ErrorMsg) {
	super();
	this.m_Service = p_Service;
	this.m_State = p_State;
	this.m_ErrorMsg = p_ErrorMsg;
    }

    public Service getService() {
	return m_Service;
    }

    public ServiceState getState() {
        return m_State;
    }

    public String getErrorMsg() {
        return m_ErrorMsg;
    }
    

    @Override
    public String toString() {
        return m_Service + " " + m_State + (m_ErrorMsg == null ? "" : " " + m_ErrorMsg);
    }
    
    public String getStateSummary () {
	return m_Service + ": " + m_State + (m_ErrorMsg != null ? (" " + m_ErrorMsg) : "");
    }

}
