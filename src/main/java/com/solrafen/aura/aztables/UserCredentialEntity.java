/*
 * Credential row for one user, stored under partition key "users" with the user name as row key,
 * the same keys UsageEntity uses in its own table. In this code only the UUID-typed full
 * entitlement id is read, by getEntitlementId, which turns it into a string or passes null
 * through.
 */
package com.solrafen.aura.aztables;

import com.microsoft.windowsazure.services.table.client.TableServiceEntity;

import java.util.Date;
import java.util.UUID;

public class UserCredentialEntity extends TableServiceEntity
{
    private String m_Description;
    private String m_Password;
    private Date   m_DateCreated;
    private boolean m_Enabled;
    private String m_Region;
    private String m_Pod;
    private String m_Host;
    private String m_SafeNetEntitlementId;
    /**
     * Held as a UUID, unlike the string entitlement id above. It is null when the row has none,
     * and getEntitlementId then returns null.
     */
    private UUID   m_SafeNetFullEntitlementId;

    /**
     * getEntitlementId builds this with only the keys set, as the template getEntity reads by.
     */
    public UserCredentialEntity(String p_UserName)
    {
        setPartitionKey("users");
        setRowKey(p_UserName);
    }

    /**
     * Lets the table client create an instance when reading a row; the keys and fields are filled
     * from the stored data.
     */
    public UserCredentialEntity()
    {
    }

    public String getUserName()
    {
        return getRowKey();
    }

    public String getDescription()
    {
        return m_Description;
    }

    public void setDescription(String p_Description)
    {
        this.m_Description = p_Description;
    }

    public String getPassword()
    {
        return m_Password;
    }

    public void setPassword(String p_Password)
    {
        this.m_Password = p_Password;
    }

    public Date getDateCreated()
    {
        return m_DateCreated;
    }

    public void setDateCreated(Date p_DateCreated)
    {
        this.m_DateCreated = p_DateCreated;
    }

    /**
     * getEnabled and isEnabled return the same flag, so code using either accessor name sees one
     * value.
     */
    public boolean getEnabled()
    {
        return isEnabled();
    }

    public boolean isEnabled()
    {
        return m_Enabled;
    }

    public void setEnabled(boolean p_Enabled)
    {
        this.m_Enabled = p_Enabled;
    }

    public String getRegion()
    {
        return m_Region;
    }

    public void setRegion(String p_Region)
    {
        this.m_Region = p_Region;
    }

    public String getPod()
    {
        return m_Pod;
    }

    public void setPod(String p_Pod)
    {
        this.m_Pod = p_Pod;
    }

    public String getHost()
    {
        return m_Host;
    }

    public void setHost(String p_Host)
    {
        this.m_Host = p_Host;
    }

    public String getSafeNetEntitlementId()
    {
        return m_SafeNetEntitlementId;
    }

    public void setSafeNetEntitlementId(String p_SafeNetEntitlementId)
    {
        this.m_SafeNetEntitlementId = p_SafeNetEntitlementId;
    }

    public UUID getSafeNetFullEntitlementId()
    {
        return m_SafeNetFullEntitlementId;
    }

    public void setSafeNetFullEntitlementId(UUID p_SafeNetFullEntitlementId)
    {
        this.m_SafeNetFullEntitlementId = p_SafeNetFullEntitlementId;
    }
}
