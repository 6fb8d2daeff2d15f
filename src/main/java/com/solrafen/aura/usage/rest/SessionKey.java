/*
 * Pairs a session UUID string with a transfer ID string, both unchecked. The class defines no
 * equals or hashCode, so two instances with equal values still compare by identity.
 */
package com.solrafen.aura.usage.rest;

public class SessionKey 
{
	String m_SessionUuid;
	String m_TransferId;
	
	public String getSessionUuid() 
	{
		return m_SessionUuid;
	}
	public void setSessionUuid(String p_SessionUuid)
	{
		m_SessionUuid = p_SessionUuid;
	}
	public String getTransferId() 
	{
		return m_TransferId;
	}
	public void setTransferId(String p_TransferId) 
	{
		m_TransferId = p_TransferId;
	}
}
