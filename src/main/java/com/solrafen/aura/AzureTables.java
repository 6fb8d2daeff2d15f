package com.solrafen.aura;

import com.solrafen.aura.datastore.PendingUsage;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.WorkloadData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Interface to map of user entitlement-IDs
 */
public interface AzureTables {
  /**
   * workload-table in azure-storage
   */
  String WORKLOAD_TABLE = "NodeWorkload";

  /**
   * usage-table in azure-storage
   */
  String USAGE_TABLE = "Usage";

  /**
   * user-credential-table in azure-storage
   */
  String USER_CREDENTIAL_TABLE = "UserCredential";

  /**
   * AzureStorage, if not configured or error loading entitlement-data.
   */
  AzureTables NOOP = new NoOp();

  /**
   * Retrieve entitlement ID for user.
   *
   * @param p_User user name to look up
   * @return entitlement id associated to user.
   * @throws NotFoundException if name was not found in entitlement map.
   * @throws IOException       if accessing azure-table fails
   */
  String getEntitlementId(String p_User) throws IOException;

  /**
   * Save workload data
   *
   * @param p_Node         Node to save data from
   * @param p_WorkloadData work-load data snapshot fetched from node
   * @throws IOException
   */
  void storeWorkloadData(NodeInfo p_Node, WorkloadData p_WorkloadData) throws IOException;

  /**
   * Save usage data to Azure-table
   *
   * @param p_User  user to save usage for
   * @param p_Usage Usage/session data
   * @throws IOException
   */
  void updateUsageData(String p_User, PendingUsage p_Usage) throws IOException;

  /**
   * Retrieve pending usage from Azure-table
   *
   * @param p_User username to retrieve data for
   * @return pending usage data, or default pending usage data with 0 number of session id's etc.
   */
  PendingUsage fetchPendingUsage(String p_User);

  /**
   * Retrieve list of users for which usage data is currently pending in Azure-table
   * @param p_MinPendingBytes minimum no. of bytes pending for user.
   * @return
   */
  ArrayList<String> getUsersWithPendingUsage(long p_MinPendingBytes);

  /**
   * Exception indicating that the requested entry was not found in AT
   */
  class NotFoundException extends IOException {
    private static final long serialVersionUID = 1L;
    private final String m_EntityType;
    private final String m_EntityId;

    public NotFoundException(String p_EntityType, String p_EntityId, Throwable p_Cause) {
      // The message is built from type and id, with the cause's toString appended when present,
      // e.g. "NodeInfo [n1] not found: <cause>".
      super(generateMessage(p_EntityType, p_EntityId, p_Cause), p_Cause);
      m_EntityType = p_EntityType;
      m_EntityId = p_EntityId;
    }

    public NotFoundException(String p_EntityType, String p_EntityId) {
      // A null cause gives a message without the ": <cause>" suffix.
      this(p_EntityType, p_EntityId, null);
    }

    /**
     * The class form uses the simple name, so NodeInfo.class yields the type "NodeInfo".
     */
    public NotFoundException(Class<?> p_EntityClass, String p_EntityId, Throwable p_Cause) {
      this(p_EntityClass.getSimpleName(), p_EntityId, p_Cause);
    }

    public NotFoundException(Class<?> p_EntityClass, String p_EntityId) {
      this(p_EntityClass.getSimpleName(), p_EntityId);
    }

    /**
     * constructor with message only (unknown object type and id)
     *
     * @param p_ErrorMsg
     */
    public NotFoundException(String p_ErrorMsg) {
      // The message is used as given; type and id both read "unknown".
      super(p_ErrorMsg);
      m_EntityType = "unknown";
      m_EntityId = "unknown";
    }

    private static String generateMessage(String p_EntityType, String p_EntityId, Throwable p_Cause) {
      String msg = p_EntityType + " [" + p_EntityId + "] not found";
      if (p_Cause != null) {
        msg += ": " + p_Cause;
      }
      return msg;
    }

    public String getEntityType() {
      return m_EntityType;
    }

    public String getEntityId() {
      return m_EntityId;
    }
  }

  /**
   * No-op implementation to avoid many null-checks when straight-up azure-storage client is disabled.
   */
  class NoOp implements AzureTables {

    /**
     * Writes are discarded without error.
     */
    @Override
    public void storeWorkloadData(NodeInfo p_Node, WorkloadData p_WorkloadData) throws IOException {
      //no-op
    }

    @Override
    public String getEntitlementId(String p_User) throws IOException {
      // Returns null rather than throwing NotFoundException, so callers must handle a null
      // entitlement id.
      return null;
    }

    @Override
    public void updateUsageData(String p_User, PendingUsage p_Usage) throws IOException {
      //no-op
    }

    @Override
    public PendingUsage fetchPendingUsage(String p_User) {
      // A new PendingUsage is returned on every call, so callers never share or modify a common
      // instance.
      return new PendingUsage();
    }

    @Override
    public ArrayList<String> getUsersWithPendingUsage(long p_MinPendingBytes) {
      // Returns null, not an empty list; callers must check for null before iterating.
      return null;
    }
  }

}
