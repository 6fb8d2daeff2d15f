package com.solrafen.aura.usage.rest;

/**
 * Status and byte count of a session, read from the JSON fields "status" and
 * "bytes_transferred".
 */
public class SessionStatistics
{
	String m_Status;
	long m_BytesTransferred;

	public String getStatus()
	{
		return m_Status;
	}

	public void setStatus(String p_Status)
	{
		m_Status = p_Status;
	}

	public long getBytesTransferred()
	{
		return m_BytesTransferred;
	}

	public void setBytesTransferred(long p_BytesTransferred)
	{
		m_BytesTransferred = p_BytesTransferred;
	}
}
