/*
 * Table row for one subscription, under partition key "subscription" with the subscription id as
 * row key, holding an offering id and an entitlement id.
 */
package com.solrafen.aura.aztables;

import com.microsoft.windowsazure.services.table.client.TableServiceEntity;

public class SubscriptionEntity extends TableServiceEntity
{
    private String m_OfferingId;
    private String m_EntitlementId;

    public SubscriptionEntity(String p_SubscriptionId)
    {
        setPartitionKey("subscription");
        setRowKey(p_SubscriptionId);
    }

    /**
     * Leaves the keys unset; the table client needs a no-argument constructor to create instances
     * when reading rows.
     */
    public SubscriptionEntity()
    {
    }

    /**
     * The subscription id is not stored separately; it is the row key.
     */
    public String getSubscriptionId()
    {
        return getRowKey();
    }

    public String getOfferingId()
    {
        return m_OfferingId;
    }

    public void setOfferingId(String p_OfferingId)
    {
        this.m_OfferingId = p_OfferingId;
    }

    public String getEntitlementId()
    {
        return m_EntitlementId;
    }

    public void setEntitlementId(String p_EntitlementId)
    {
        this.m_EntitlementId = p_EntitlementId;
    }
}
