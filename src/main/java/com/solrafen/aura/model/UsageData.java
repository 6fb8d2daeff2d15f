package com.solrafen.aura.model;

import com.castify.common.datatype.ByteSizeSpec;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for collecting and storing usage data for all users of a single node.
 * User data is made up of values (e.g. bytes transferred) that change over time,
 * against the unique identifier of each user.
 */
public class UsageData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both maps are keyed by user identifier. A user gets an entry only after a non-zero update.
     */
    private final HashMap<String, BytesTransferred> m_BytesTransferred = new HashMap<>();
    private final HashMap<String, ComputeUnits> m_ComputeUnits = new HashMap<>();

    /**
     * Clear the maps.
     */
    public void clear() {
	m_BytesTransferred.clear();
	m_ComputeUnits.clear();
    }

    /**
     * Increment the total bytes in/out for the specified user.
     *
     * @param p_User User identifier
     * @param p_BytesTransferred Count of bytes
     * @param p_Incoming True if p_BytesTransferred is an incoming value, false
     * if outgoing.
     */
    public void update(String p_User, long p_BytesTransferred, boolean p_Incoming) {
	// A zero count adds no entry, so users with no traffic stay out of the map. Negative counts
	// are not rejected and lower the totals.
	if (p_BytesTransferred == 0) {
	    return;
	}
	BytesTransferred bytes = m_BytesTransferred.get(p_User);
	if (bytes == null) {
	    bytes = new BytesTransferred();
	    m_BytesTransferred.put(p_User, bytes);
	}
	if (p_Incoming) {
	    bytes.incrementIn(p_BytesTransferred);
	} else {
	    bytes.incrementOut(p_BytesTransferred);
	}
    }

    /**
     * Increment the number of compute units for the specified user.
     *
     * @param p_User User identifier
     * @param p_Units Number of compute units to add
     */
    public void updateComputeUnits(String p_User, long p_Units) {
	if (p_Units == 0) {
	    return;
	}
	ComputeUnits units = m_ComputeUnits.get(p_User);
	if (units == null) {
	    units = new ComputeUnits();
	    m_ComputeUnits.put(p_User, units);
	}
	units.incrementUnits(p_Units);
    }

    /**
     * Returns the live map, so changes made through it alter this object.
     */
    public HashMap<String, BytesTransferred> getBytesTransferred() {
	return m_BytesTransferred;
    }

    public HashMap<String, ComputeUnits> getComputeUnits() {
	return m_ComputeUnits;
    }

    /**
     * Compute units are left out of this text.
     */
    @Override
    public String toString() {
	return toString(m_BytesTransferred);
    }

    /**
     * Report values as a comma-separated list of user/in/out entries.
     */
    private String toString(HashMap<String, BytesTransferred> p_BytesTransferred) {
	StringBuilder sb = new StringBuilder();
	// Entry order follows HashMap iteration and is not fixed.
	for (Map.Entry<String, BytesTransferred> entry : p_BytesTransferred.entrySet()) {
	    if (sb.length() > 0) {
		sb.append(",");
	    }
	    sb.append(entry.getKey());
	    sb.append("/");
	    sb.append(entry.getValue());
	}
	return "bytes u/i/o=" + sb.toString();
    }

    /**
     * Class for storing bytes in/out for a single user. Not thread safe.
     */
    public static class BytesTransferred implements Serializable {

	/**
	 * Running totals. The += additions wrap on long overflow without any check.
	 */
	private long m_In;
	private long m_Out;

	/**
	 * Hash and equality use both totals, so they change as the totals grow. Avoid keeping
	 * instances in hashed collections while they are being updated.
	 */
	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + (int) (m_In ^ (m_In >>> 32));
	    result = prime * result + (int) (m_Out ^ (m_Out >>> 32));
	    return result;
	}

	@Override
	public boolean equals(Object p_Obj) {
	    if (this == p_Obj) {
		return true;
	    }
	    if (p_Obj == null) {
		return false;
	    }
	    if (getClass() != p_Obj.getClass()) {
		return false;
	    }
	    BytesTransferred other = (BytesTransferred) p_Obj;
	    if (m_In != other.m_In) {
		return false;
	    }
	    if (m_Out != other.m_Out) {
		return false;
	    }
	    return true;
	}

	public void incrementIn(long p_Value) {
	    m_In += p_Value;
	}

	public void incrementOut(long p_Value) {
	    m_Out += p_Value;
	}

	public long getIn() {
	    return m_In;
	}

	public long getOut() {
	    return m_Out;
	}

	@Override
	public String toString() {
	    // Spaces are stripped from the formatted sizes so each user entry reads as one token,
	    // user/in/out.
	    return StringUtils.replaceChars(ByteSizeSpec.formatShort(m_In), " ", null) + "/"
		+ StringUtils.replaceChars(ByteSizeSpec.formatShort(m_Out), " ", null);
	}
    }

    /**
     * Class for storing compute units for a single user. Not thread safe.
     */
    public static class ComputeUnits implements Serializable {

	private long m_Units;

	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + (int) (m_Units ^ (m_Units >>> 32));
	    return result;
	}

	@Override
	public boolean equals(Object p_Obj) {
	    if (this == p_Obj) {
		return true;
	    }
	    if (p_Obj == null) {
		return false;
	    }
	    if (getClass() != p_Obj.getClass()) {
		return false;
	    }
	    ComputeUnits other = (ComputeUnits) p_Obj;
	    if (m_Units != other.m_Units) {
		return false;
	    }
	    return true;
	}

	public void incrementUnits(long p_Value) {
	    m_Units += p_Value;
	}

	public long getUnits() {
	    return m_Units;
	}

	@Override
	public String toString() {
	    return m_Units + " compute units";
	}
    }
}
