/*
 * Wraps a single SessionInfoResult inside a ResultMessage; the field stays null until the setter
 * is called, and nothing is checked.
 */
package com.solrafen.aura.usage.rest;

public class SessionInfoResultMessage extends ResultMessage
{
	SessionInfoResult m_SessionInfoResult;

	public SessionInfoResult getSessionInfoResult()
	{
		return m_SessionInfoResult;
	}

	public void setSessionInfoResult(SessionInfoResult p_SessionInfoResult)
	{
		m_SessionInfoResult = p_SessionInfoResult;
	}
}
