package com.solrafen.aura.usage.rest;

public class SessionKey 
{
	String m_SessionUuid;
	String m_TransferId;
	
	public String getSessionUuid() 
	{
		return m_SessionUuid;
	}
	/**
	 * The parameter shadows the field; without this, the assignment would change nothing.
	 */
	public void setSessionUuid(String m_SessionUuid)
	{
		this.m_SessionUuid = m_SessionUuid;
	}
	public String getTransferId() 
	{
		return m_TransferId;
	}
	public void setTransferId(String m_TransferId) 
	{
		this.m_TransferId = m_TransferId;
	}
}
