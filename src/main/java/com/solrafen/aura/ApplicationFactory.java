/*
 * Builds one Guice injector per factory from GuiceModule and hands out managed components through
 * getInstance. Most bindings are singletons, so components that ask for the same type share one
 * object. Main relies on this: the AppConfig it logs is the same instance the services receive.
 * createInjector and createGuiceModule are protected hooks that a subclass can override to change
 * the module or how the injector is made.
 */
package com.solrafen.aura;

import com.solrafen.aura.aztables.AzureTablesImpl;
import com.solrafen.aura.aztables.AzureTablesWorkloadReporter;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.daemon.ReportingDaemonImpl;
import com.solrafen.aura.datastore.SimpleDatastore;
import com.solrafen.aura.http.HttpClientProvider;
import com.solrafen.aura.nodestatus.HealthCheckerImpl;
import com.solrafen.aura.nodestatus.ServiceStateChecker;
import com.solrafen.aura.safenet.SafeNetUsageReporter;
import com.solrafen.aura.usage.rest.RateAggregator;
import com.solrafen.aura.usage.rest.RestUsageCollector;
import com.castify.common.util.clock.Clock;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for guice injector
 */
public class ApplicationFactory {

  private static final Logger LOG = LoggerFactory.getLogger(ApplicationFactory.class);

  protected Injector m_Injector;

  /**
   * Constructor
   *
   * @param p_Args
   */
  public ApplicationFactory(String... p_Args) {
    // Both hooks run inside the constructor, so a subclass override runs before that subclass's
    // own fields are initialised.
    m_Injector = createInjector(createGuiceModule());
  }

  /**
   * Obtain managed component
   *
   * @param p_Class
   * @param <T>
   * @return
   */
  public <T> T getInstance(Class<T> p_Class) {
    return m_Injector.getInstance(p_Class);
  }

  /**
   * create injector for base class
   *
   * @param p_Module
   * @return
   */
  protected Injector createInjector(Module p_Module) {
    return Guice.createInjector(p_Module);
  }

  /**
   * Create module for additional configuration
   *
   * @return
   */
  protected Module createGuiceModule() {
    return new GuiceModule();
  }

  /**
   * Container config
   */
  public static class GuiceModule extends AbstractModule {
    @Override
    protected void configure() {
      // One Clock.Default is created when the module is configured and shared by every injection
      // point.
      bind(Clock.class).toInstance(new Clock.Default());
      bind(AppConfig.class).in(Scopes.SINGLETON);
      bind(ReportingDaemon.class).to(ReportingDaemonImpl.class).in(Scopes.SINGLETON);

      bind(Datastore.class).to(SimpleDatastore.class).in(Scopes.SINGLETON);

      bind(RestUsageCollector.class).in(Scopes.SINGLETON);
      // This linked binding has no scope of its own but resolves through the singleton
      // RestUsageCollector binding, so both types yield the same collector object.
      bind(UsageCollector.class).to(RestUsageCollector.class);
      bind(RateAggregator.class).in(Scopes.SINGLETON);

      // HttpClientProvider is asked once, and its client is reused by every component that needs
      // an HttpClient.
      bind(HttpClient.class).toProvider(HttpClientProvider.class).in(Scopes.SINGLETON);

      bind(UsageReporter.class).to(SafeNetUsageReporter.class).in(Scopes.SINGLETON);
      bind(WorkloadReporter.class).to(AzureTablesWorkloadReporter.class).in(Scopes.SINGLETON);

      bind(HealthChecker.class).to(HealthCheckerImpl.class).in(Scopes.SINGLETON);
      // These nested checker classes each get one shared instance.
      bind(ServiceStateChecker.CentralDaemon.class).in(Scopes.SINGLETON);
      bind(ServiceStateChecker.NodeDaemon.class).in(Scopes.SINGLETON);
      bind(ServiceStateChecker.TrapDaemon.class).in(Scopes.SINGLETON);
    }

    /**
     * AzureTables.NOOP when the storage is not configured or cannot be loaded.
     */
    @Provides
    @Singleton
    AzureTables provideAzureTables(AppConfig p_Config, Clock p_Clock) {
      // Any exception from AzureTablesImpl construction switches to the no-op tables. Because the
      // method is a singleton, this choice is made once for the whole life of the injector. After
      // a fallback, getEntitlementId and getUsersWithPendingUsage return null, and writes are
      // ignored.
      try {
        return new AzureTablesImpl(p_Config, p_Clock);
      } catch (Exception ex) {
        LOG.warn("Azure storage not configured or not loadable, not using Azure tables: " + ex);
        return AzureTables.NOOP;
      }
    }
  }
}
