/*
 * Holds the details of a session record as a mutable bean: dates, tokens, endpoints, addresses,
 * ports, rate settings, paths, identifiers and a set of int and long counters, added to what
 * SessionStatistics already carries. Every method below is a plain getter or setter that reads or
 * writes one field, with no checks, conversion or derived values. A field reads as null, 0 or 0L
 * until a caller sets it, so readers must handle unset values themselves.
 */
package com.solrafen.aura.usage.rest;

import java.util.Date;

/**
 * Adds fields to SessionStatistics without overriding anything from it. No constructor is
 * declared, so the default one leaves every field at null or zero.
 */
public class SessionInfo extends SessionStatistics
{
	/**
	 * Start and end are independent: nothing checks that the end follows the start, and either may
	 * be null.
	 */
	Date m_StartDate;
	Date m_EndDate;
	/**
	 * Most fields have package access, so classes in this package can read or write them directly
	 * and bypass the accessors.
	 */
	String m_Token;
	String m_Cookie;
	String m_Direction;
	String m_ServerEndpoint;
	String m_ServerAddress;
	/**
	 * Ports are ints with no range check, so 0 stands both for unset and for a stored zero, and
	 * negative values pass through unchanged.
	 */
	int m_ServerSshPort;
	int m_ServerFaspPort;
	String m_User;
	String m_ClientUser;
	String m_ClientEndpoint;
	String m_ClientAddress;
	int m_ClientFaspPort;
	String m_RatePolicy;
	/**
	 * The two rates are longs held independently; a minimum above the target is accepted as is.
	 */
	long m_TargetRate;
	long m_MinimumRate;
	String m_EncryptionCipher;
	String m_SourcePath;
	String m_DestinationPath;
	String m_Transport;
	/**
	 * These counters are separate ints and nothing ties attempted to completed, failed or passed.
	 * For example, 10 attempted with 12 failed is stored unchanged.
	 */
	int m_ArgsAttempted;
	int m_ArgsCompleted;
	int m_PathsAttempted;
	int m_PathsFailed;
	int m_PathsIrreg;
	int m_PathsExcluded;
	int m_DirscansCompleted;
	int m_FilescansCompleted;
	int m_MkdirsAttempted;
	int m_MkdirsFailed;
	int m_MkdirsPassed;
	int m_FilesAttempted;
	int m_FilesSkipped;
	/**
	 * Unlike the other counts here this one is a long, so it is not bounded by int range.
	 */
	long m_TransferRetry;
	/**
	 * Meta tags stay one raw string; no parsing or splitting happens in this class.
	 */
	String m_MetaTags;
	String m_ServerHostname;
	/**
	 * Server and client identifiers are set separately; nothing requires a pair to be both set or
	 * both null.
	 */
	String m_ServerNodeId;
	String m_ClientNodeId;
	String m_ServerClusterId;
	String m_ClientClusterId;
	/**
	 * Only the two docroot fields are private, so they can be reached only through their
	 * accessors.
	 */
	private String m_ServerDocroot;
	private String m_ClientDocroot;

	/**
	 * Returns null until setStartDate has been called.
	 */
	public Date getStartDate()
	{
		return m_StartDate;
	}

	/**
	 * Stores the caller's Date reference itself, so a later change to that Date object also
	 * changes this record's start date.
	 */
	public void setStartDate(Date p_StartDate)
	{
		m_StartDate = p_StartDate;
	}

	/**
	 * Returns the stored reference rather than a copy, so a caller that changes it changes this
	 * record too.
	 */
	public Date getEndDate()
	{
		return m_EndDate;
	}

	public void setEndDate(Date p_EndDate)
	{
		m_EndDate = p_EndDate;
	}

	public String getToken()
	{
		return m_Token;
	}

	/**
	 * Stores the token string as given, with no trimming, format check or null guard.
	 */
	public void setToken(String p_Token)
	{
		m_Token = p_Token;
	}

	public String getCookie()
	{
		return m_Cookie;
	}

	public void setCookie(String p_Cookie)
	{
		m_Cookie = p_Cookie;
	}

	public String getDirection()
	{
		return m_Direction;
	}

	public void setDirection(String p_Direction)
	{
		m_Direction = p_Direction;
	}

	public String getServerEndpoint()
	{
		return m_ServerEndpoint;
	}

	public void setServerEndpoint(String p_ServerEndpoint)
	{
		m_ServerEndpoint = p_ServerEndpoint;
	}

	public String getServerAddress()
	{
		return m_ServerAddress;
	}

	public void setServerAddress(String p_ServerAddress)
	{
		m_ServerAddress = p_ServerAddress;
	}

	/**
	 * Returns 0 when no port has been set.
	 */
	public int getServerSshPort()
	{
		return m_ServerSshPort;
	}

	public void setServerSshPort(int p_ServerSshPort)
	{
		m_ServerSshPort = p_ServerSshPort;
	}

	public int getServerFaspPort()
	{
		return m_ServerFaspPort;
	}

	public void setServerFaspPort(int p_ServerFaspPort)
	{
		m_ServerFaspPort = p_ServerFaspPort;
	}

	public String getUser()
	{
		return m_User;
	}

	public void setUser(String p_User)
	{
		m_User = p_User;
	}

	public String getClientUser()
	{
		return m_ClientUser;
	}

	public void setClientUser(String p_ClientUser)
	{
		m_ClientUser = p_ClientUser;
	}

	public String getClientEndpoint()
	{
		return m_ClientEndpoint;
	}

	public void setClientEndpoint(String p_ClientEndpoint)
	{
		m_ClientEndpoint = p_ClientEndpoint;
	}

	public String getClientAddress()
	{
		return m_ClientAddress;
	}

	public void setClientAddress(String p_ClientAddress)
	{
		m_ClientAddress = p_ClientAddress;
	}

	public int getClientFaspPort()
	{
		return m_ClientFaspPort;
	}

	public void setClientFaspPort(int p_ClientFaspPort)
	{
		m_ClientFaspPort = p_ClientFaspPort;
	}

	public String getRatePolicy()
	{
		return m_RatePolicy;
	}

	public void setRatePolicy(String p_RatePolicy)
	{
		m_RatePolicy = p_RatePolicy;
	}

	public long getTargetRate()
	{
		return m_TargetRate;
	}

	/**
	 * No comparison with the minimum rate is made when the target is set.
	 */
	public void setTargetRate(long p_TargetRate)
	{
		m_TargetRate = p_TargetRate;
	}

	public long getMinimumRate()
	{
		return m_MinimumRate;
	}

	public void setMinimumRate(long p_MinimumRate)
	{
		m_MinimumRate = p_MinimumRate;
	}

	public String getEncryptionCipher()
	{
		return m_EncryptionCipher;
	}

	public void setEncryptionCipher(String p_EncryptionCipher)
	{
		m_EncryptionCipher = p_EncryptionCipher;
	}

	public String getSourcePath()
	{
		return m_SourcePath;
	}

	public void setSourcePath(String p_SourcePath)
	{
		m_SourcePath = p_SourcePath;
	}

	public String getDestinationPath()
	{
		return m_DestinationPath;
	}

	public void setDestinationPath(String p_DestinationPath)
	{
		m_DestinationPath = p_DestinationPath;
	}

	public String getTransport()
	{
		return m_Transport;
	}

	public void setTransport(String p_Transport)
	{
		m_Transport = p_Transport;
	}

	/**
	 * Reads 0 until set, so a zero here cannot be told apart from a count that was never recorded.
	 */
	public int getArgsAttempted()
	{
		return m_ArgsAttempted;
	}

	public void setArgsAttempted(int p_ArgsAttempted)
	{
		m_ArgsAttempted = p_ArgsAttempted;
	}

	public int getArgsCompleted()
	{
		return m_ArgsCompleted;
	}

	public void setArgsCompleted(int p_ArgsCompleted)
	{
		m_ArgsCompleted = p_ArgsCompleted;
	}

	public int getPathsAttempted()
	{
		return m_PathsAttempted;
	}

	public void setPathsAttempted(int p_PathsAttempted)
	{
		m_PathsAttempted = p_PathsAttempted;
	}

	public int getPathsFailed()
	{
		return m_PathsFailed;
	}

	public void setPathsFailed(int p_PathsFailed)
	{
		m_PathsFailed = p_PathsFailed;
	}

	public int getPathsIrreg()
	{
		return m_PathsIrreg;
	}

	public void setPathsIrreg(int p_PathsIrreg)
	{
		m_PathsIrreg = p_PathsIrreg;
	}

	public int getPathsExcluded()
	{
		return m_PathsExcluded;
	}

	public void setPathsExcluded(int p_PathsExcluded)
	{
		m_PathsExcluded = p_PathsExcluded;
	}

	public int getDirscansCompleted()
	{
		return m_DirscansCompleted;
	}

	public void setDirscansCompleted(int p_DirscansCompleted)
	{
		m_DirscansCompleted = p_DirscansCompleted;
	}

	public int getFilescansCompleted()
	{
		return m_FilescansCompleted;
	}

	public void setFilescansCompleted(int p_FilescansCompleted)
	{
		m_FilescansCompleted = p_FilescansCompleted;
	}

	public int getMkdirsAttempted()
	{
		return m_MkdirsAttempted;
	}

	public void setMkdirsAttempted(int p_MkdirsAttempted)
	{
		m_MkdirsAttempted = p_MkdirsAttempted;
	}

	public int getMkdirsFailed()
	{
		return m_MkdirsFailed;
	}

	public void setMkdirsFailed(int p_MkdirsFailed)
	{
		m_MkdirsFailed = p_MkdirsFailed;
	}

	public int getMkdirsPassed()
	{
		return m_MkdirsPassed;
	}

	public void setMkdirsPassed(int p_MkdirsPassed)
	{
		m_MkdirsPassed = p_MkdirsPassed;
	}

	public int getFilesAttempted()
	{
		return m_FilesAttempted;
	}

	public void setFilesAttempted(int p_FilesAttempted)
	{
		m_FilesAttempted = p_FilesAttempted;
	}

	public int getFilesSkipped()
	{
		return m_FilesSkipped;
	}

	public void setFilesSkipped(int p_FilesSkipped)
	{
		m_FilesSkipped = p_FilesSkipped;
	}

	public long getTransferRetry()
	{
		return m_TransferRetry;
	}

	public void setTransferRetry(long p_TransferRetry)
	{
		m_TransferRetry = p_TransferRetry;
	}

	public String getMetaTags()
	{
		return m_MetaTags;
	}

	public void setMetaTags(String p_MetaTags)
	{
		m_MetaTags = p_MetaTags;
	}

	public String getServerHostname()
	{
		return m_ServerHostname;
	}

	public void setServerHostname(String p_ServerHostname)
	{
		m_ServerHostname = p_ServerHostname;
	}

	public String getServerNodeId()
	{
		return m_ServerNodeId;
	}

	public void setServerNodeId(String p_ServerNodeId)
	{
		m_ServerNodeId = p_ServerNodeId;
	}

	public String getClientNodeId()
	{
		return m_ClientNodeId;
	}

	public void setClientNodeId(String p_ClientNodeId)
	{
		m_ClientNodeId = p_ClientNodeId;
	}

	public String getServerClusterId()
	{
		return m_ServerClusterId;
	}

	public void setServerClusterId(String p_ServerClusterId)
	{
		m_ServerClusterId = p_ServerClusterId;
	}

	public String getClientClusterId()
	{
		return m_ClientClusterId;
	}

	public void setClientClusterId(String p_ClientClusterId)
	{
		m_ClientClusterId = p_ClientClusterId;
	}

	/**
	 * Returns null until setServerDocroot is called; no default path is derived.
	 */
	public String getServerDocroot() {
		return m_ServerDocroot;
	}

	public void setServerDocroot(String p_ServerDocroot) {
		m_ServerDocroot = p_ServerDocroot;
	}

	public String getClientDocroot() {
		return m_ClientDocroot;
	}

	public void setClientDocroot(String p_ClientDocroot) {
		m_ClientDocroot = p_ClientDocroot;
	}
}
