/*
 * Stand-in for the SafeNet Cloud Connect client's feature helper, which no package registry
 * serves.
 */
package com.solrafen.safenet.cloudconnect.util;

import com.sfnt.saas.common.entitlement.Feature;

/**
 * Rules on entitlement features.
 */
public class FeatureHelper {

    /**
     * @param p_Feature a feature of an entitlement
     * @return true when usage may be reported against it
     */
    public static boolean isUsable(Feature p_Feature) {
        return p_Feature.isEnabled();
    }
}
