/*
 * Stand-in for the SafeNet entitlement model, which no package registry serves.
 */
package com.sfnt.saas.common.entitlement;

/**
 * A feature of a product, against which usage is reported.
 */
public class Feature {

    private final String m_Id;
    private final String m_Name;
    private final boolean m_Enabled;

    public Feature(String p_Id, String p_Name, boolean p_Enabled) {
        m_Id = p_Id;
        m_Name = p_Name;
        m_Enabled = p_Enabled;
    }

    public String getId() {
        return m_Id;
    }

    public String getName() {
        return m_Name;
    }

    public boolean isEnabled() {
        return m_Enabled;
    }
}
