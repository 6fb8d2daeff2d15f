/*
 * Serializable holder pairing a node's UUID string with its hostname; both fields are mutable
 * through setters and stay null when the no-argument constructor is used.
 */
package com.solrafen.aura.model;

import java.io.Serializable;

public class NodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String m_UUID;
    private String m_Hostname;

    public NodeInfo() {
    }

    public NodeInfo(String p_UUID) {
        // Hostname defaults to "localhost" when only the UUID is given.
        this(p_UUID, "localhost");
    }

    public NodeInfo(String p_UUID, String p_Hostname) {
        super();
        setUUID(p_UUID);
        setHostname(p_Hostname);
    }

    public void setUUID(String p_UUID) {
        m_UUID = p_UUID;
    }

    public String getUUID() {
        return m_UUID;
    }

    @Override
    public String toString() {
        return "node uuid [" + m_UUID + "] hostname [" + m_Hostname + "]";
    }

    public String getHostname() {
        return m_Hostname;
    }

    public void setHostname(String p_Hostname) {
        this.m_Hostname = p_Hostname;
    }

}
