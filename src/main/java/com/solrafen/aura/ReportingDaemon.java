package com.solrafen.aura;

/**
 * Interface for common methods in daemon implementations
 */
public interface ReportingDaemon {
	/**
	 * Start service.
	 */
	void start();

	/**
	 * Stop service.
	 */
	void destroy();
}
