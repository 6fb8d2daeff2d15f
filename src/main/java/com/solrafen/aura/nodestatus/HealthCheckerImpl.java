/*
 * Builds one ServiceStateChecker per monitored service through the Guice injector. Each
 * getStateReport call polls every checker in array order and records each result in a shared
 * NodeStateReport, then returns a copy of it. The external checker is added only when the
 * configuration names an external health-check script. Reports are keyed by service, so each poll
 * replaces the previous result for that service.
 */
package com.solrafen.aura.nodestatus;

import com.solrafen.aura.HealthChecker;
import com.solrafen.aura.config.AppConfig;
import com.google.inject.Inject;
import com.google.inject.Injector;

public class HealthCheckerImpl implements HealthChecker {
    
    private final NodeStateReport m_StateReport = new NodeStateReport();
    private final ServiceStateChecker[] m_Services;
    
    @Inject
    public HealthCheckerImpl (Injector p_Injector, AppConfig p_AppConfig) {
	boolean hasExternal = p_AppConfig.getExternalHealthCheckScript() != null;
	Service[] services = Service.values();
	// One slot per Service constant but EXTERNAL, the last one, plus a last slot for the External
	// checker only when an external script is configured.
	m_Services = new ServiceStateChecker [services.length - 1 + (hasExternal ? 1 : 0)];
	int i;
	// Stops before the last constant, so with four constants and a script configured, slots 0-2
	// are filled here and slot 3 below.
	for (i = 0; i < services.length - 1; ++i)
	    m_Services[i] = p_Injector.getInstance(services[i].getServiceStateCheckerClass());
	if (hasExternal) {
	    m_Services[m_Services.length - 1] = p_Injector.getInstance(ServiceStateChecker.External.class);
	}
    }
    
    @Override
    public NodeStateReport getStateReport () {
	checkHealth();
	// Copying lets callers keep a snapshot that later polls will not alter.
	return m_StateReport.copy();
    }
    
    private void checkHealth () {
	for (ServiceStateChecker s : m_Services) {
	    ServiceStateReport report = s.checkState();
	    m_StateReport.reportServiceState(report);
	}
    }
}
