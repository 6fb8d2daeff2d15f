/*
 * Carries a list of SessionInfo records on top of QueryResult; the list is stored by reference and
 * stays null until set.
 */
package com.solrafen.aura.usage.rest;

import java.util.List;

public class SessionInfoResult extends QueryResult
{
	List<SessionInfo> m_SessionInfo;

	public List<SessionInfo> getSessionInfo()
	{
		return m_SessionInfo;
	}

	public void setSessionInfo(List<SessionInfo> p_SessionInfo)
	{
		m_SessionInfo = p_SessionInfo;
	}
}
