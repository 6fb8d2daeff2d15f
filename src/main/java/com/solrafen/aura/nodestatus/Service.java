package com.solrafen.aura.nodestatus;

/**
 * An enum for listing different services that can make up a node.
 */
public enum Service {
    /**
     * Each constant names the checker class the injector builds for it. HealthCheckerImpl creates
     * one checker per constant, in declaration order, but for EXTERNAL, which stays last and gets
     * its checker only when an external script is configured.
     */
    CENTRAL_DEAMON (ServiceStateChecker.CentralDaemon.class),
    NODE_DAEMON (ServiceStateChecker.NodeDaemon.class),
    TRAP_DAEMON (ServiceStateChecker.TrapDaemon.class),
    EXTERNAL (ServiceStateChecker.External.class);
    
    private final Class<? extends ServiceStateChecker> m_ServiceStateCheckerClass;
    
    private Service (Class<? extends ServiceStateChecker> p_ServiceStateCheckerClass){
	m_ServiceStateCheckerClass = p_ServiceStateCheckerClass;
    }
    
    public Class<? extends ServiceStateChecker> getServiceStateCheckerClass() {
	return m_ServiceStateCheckerClass;
    }
}
