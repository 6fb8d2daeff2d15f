package com.solrafen.aura.usage.rest;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the filter criteria of a session query. Every field starts as null, and the setters store
 * whatever they are given, null included.
 */
public class BaseSessionFilter implements SessionFilter {

    /**
     * Iteration token, kept as given. This class never reads or checks it.
     */
    String m_IterationToken;
    /**
     * Boxed, so it stays null until set; unboxing it while still unset throws
     * NullPointerException.
     */
    Long m_MaxResult;
    /**
     * The list fields hold the caller's list object, not a copy. Changing that list later also
     * changes this filter.
     */
    ArrayList<String> m_SessionUUIDs;
    ArrayList<String> m_SessionStatuses;
    ArrayList<String> m_ServerAddresses;
    ArrayList<String> m_ClientAddresses;
    ArrayList<String> m_Cookies;
    ArrayList<String> m_TransferIds;
    String m_Direction;
    Date m_MinSessionStartDate;
    Date m_MaxSessionStartDate;
    Date m_MinSessionEndDate;
    Date m_MaxSessionEndDate;


    /**
     * Stored and returned exactly like the other list criteria.
     */
    ArrayList<String> m_PrivateKeys;
    /**
     * Boxed, so null is a third state next to true and false.
     */
    Boolean m_LastSessionOnly;

    /**
     * Same sharing rule as the other lists: the reference is kept as given.
     */
    ArrayList<String> m_Users;


    /**
     * Get actual iteration token.
     *
     * @return
     *      Iteration token.
     */
    public String getIterationToken() {
        // Returns the stored token unchanged, or null if none was set.
        return m_IterationToken;
    }

    /**
     * Set actual iteration token.
     *
     * @param p_IterationToken
     *      Iteration token.
     */
    @Override
    public void setIterationToken(String p_IterationToken) {
        m_IterationToken = p_IterationToken;
    }

    /**
     * Get actual maximum count of response result.
     *
     * @return
     *      Maximum response result count.
     */
    public Long getMaxResult() {
        return m_MaxResult;
    }

    /**
     * Set actual maximum count of response result.
     *
     * @param p_MaxResult
     *      Maximum response result count.
     */
    public void setMaxResult(Long p_MaxResult) {
        m_MaxResult = p_MaxResult;
    }

    /**
     * Get assigned to response session's UUID.
     *
     * @return
     *      Session UUID.
     */
    public ArrayList<String> getSessionUUIDs() {
        // Returns the stored list itself, so changes the caller makes show up in this filter.
        return m_SessionUUIDs;
    }

    /**
     * Set assigned to response session's UUID.
     *
     * @param p_SessionUUIDs
     *      Session UUID.
     */
    public void setSessionUUIDs(ArrayList<String> p_SessionUUIDs) {
        // Keeps the reference. Any later change to the passed list is seen through this filter.
        m_SessionUUIDs = p_SessionUUIDs;
    }

    /**
     * Get assigned to response session status.
     *
     * @return
     *      Session status.
     */
    public ArrayList<String> getSessionStatuses() {
        return m_SessionStatuses;
    }

    /**
     * Set assigned to response session status.
     *
     * @param p_SessionStatuses
     *      Session status.
     */
    public void setSessionStatuses(ArrayList<String> p_SessionStatuses) {
        m_SessionStatuses = p_SessionStatuses;
    }

    /**
     * Get assigned to response session's server address.
     *
     * @return
     *      Server address.
     */
    public ArrayList<String> getServerAddresses() {
        return m_ServerAddresses;
    }

    /**
     * Set assigned to response session's server address.
     *
     * @param p_ServerAddresses
     *      Server address.
     */
    public void setServerAddresses(ArrayList<String> p_ServerAddresses) {
        m_ServerAddresses = p_ServerAddresses;
    }

    /**
     * Get assigned to response session's client address.
     *
     * @return
     *      Client address.
     */
    public ArrayList<String> getClientAddresses() {
        return m_ClientAddresses;
    }

    /**
     * Set assigned to response session's client address.
     *
     * @param p_ClientAddresses
     *      Client address.
     */
    public void setClientAddresses(ArrayList<String> p_ClientAddresses) {
        m_ClientAddresses = p_ClientAddresses;
    }

    /**
     * Get actual list of cookies.
     *
     * @return
     *      Cookies list.
     */
    public ArrayList<String> getCookies() {
        return m_Cookies;
    }

    /**
     * Set actual list of cookies.
     *
     * @param p_Cookies
     *      Cookies list.
     */
    public void setCookies(ArrayList<String> p_Cookies) {
        // Stores the reference without copying, like the other list setters.
        m_Cookies = p_Cookies;
    }

    /**
     * Get actual transfer ID.
     *
     * @return
     *      Transfer ID.
     */
    public ArrayList<String> getTransferIds() {
        return m_TransferIds;
    }

    /**
     * Set actual transfer ID.
     *
     * @param p_TransferIds
     *      Transfer ID.
     */
    public void setTransferIds(ArrayList<String> p_TransferIds) {
        m_TransferIds = p_TransferIds;
    }

    /**
     * Get filter on transfer direction.
     *
     * @return
     *      Transfer direction status.
     */
    public String getDirection() {
        return m_Direction;
    }

    /**
     * Set filter on transfer direction.
     *
     * @param p_Direction
     *      Transfer direction status.
     */
    public void setDirection(String p_Direction) {
        // Stored as given. This class does not check the value against any set of directions.
        m_Direction = p_Direction;
    }

    /**
     * Get filter on minimum session start date.
     *
     * @return
     *      Minimum session start date.
     */
    public Date getMinSessionStartDate() {
        return m_MinSessionStartDate;
    }

    /**
     * Set filter on minimum session start date.
     *
     * @param p_MinSessionStartDate
     *      Minimum session start date.
     */
    public void setMinSessionStartDate(Date p_MinSessionStartDate) {
        // Lower and upper bounds are set separately. Nothing here checks that min is not after
        // max.
        m_MinSessionStartDate = p_MinSessionStartDate;
    }

    /**
     * Get filter on maximum session start date.
     *
     * @return
     *      Maximum session start date.
     */
    public Date getMaxSessionStartDate() {
        return m_MaxSessionStartDate;
    }

    /**
     * Set filter on maximum session start date.
     *
     * @param p_MaxSessionStartDate
     *      Maximum session start date.
     */
    public void setMaxSessionStartDate(Date p_MaxSessionStartDate) {
        m_MaxSessionStartDate = p_MaxSessionStartDate;
    }

    /**
     * Get filter on minimum session end date.
     *
     * @return
     *      Minimum session end date.
     */
    public Date getMinSessionEndDate() {
        return m_MinSessionEndDate;
    }

    /**
     * Set filter on minimum session end date.
     *
     * @param p_MinSessionEndDate
     *      Minimum session end date.
     */
    public void setMinSessionEndDate(Date p_MinSessionEndDate) {
        m_MinSessionEndDate = p_MinSessionEndDate;
    }

    /**
     * Get filter on maximum session end date.
     *
     * @return
     *      Maximum session end date.
     */
    public Date getMaxSessionEndDate() {
        return m_MaxSessionEndDate;
    }

    /**
     * Set filter on maximum session end date.
     *
     * @param p_MaxSessionEndDate
     *      Maximum session end date.
     */
    public void setMaxSessionEndDate(Date p_MaxSessionEndDate) {
        m_MaxSessionEndDate = p_MaxSessionEndDate;
    }

    /**
     * Get assigned private keys.
     *
     * @return
     *      Private keys list.
     */
    public ArrayList<String> getPrivateKeys() {
        return m_PrivateKeys;
    }

    /**
     * Set assigned private keys.
     *
     * @param p_PrivateKeys
     *      Private keys list.
     */
    public void setPrivateKeys(ArrayList<String> p_PrivateKeys) {
        m_PrivateKeys = p_PrivateKeys;
    }

    /**
     * Get indicator returning only last session.
     *
     * @return
     *      Set true if last session only.
     */
    public Boolean getLastSessionOnly() {
        return m_LastSessionOnly;
    }

    /**
     * Set indication returning only last session.
     *
     * @param p_LastSessionOnly
     *      Set true if last session only.
     */
    public void setLastSessionOnly(Boolean p_LastSessionOnly) {
        m_LastSessionOnly = p_LastSessionOnly;
    }

    /**
     * Get assigned users list.
     *
     * @return
     *      Users list.
     */
    public ArrayList<String> getUsers() {
        return m_Users;
    }

    /**
     * Set assigned users list.
     *
     * @param p_Users
     *      Users list.
     */
    public void setUsers(ArrayList<String> p_Users) {
        // Keeps the caller's list instance, not a copy.
        m_Users = p_Users;
    }

}
