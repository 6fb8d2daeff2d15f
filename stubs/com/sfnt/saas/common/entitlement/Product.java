/*
 * Stand-in for the SafeNet entitlement model, which no package registry serves.
 */
package com.sfnt.saas.common.entitlement;

import java.util.List;

/**
 * A product of an entitlement with its features.
 */
public class Product {

    private final List<Feature> m_Features;

    public Product(List<Feature> p_Features) {
        m_Features = p_Features;
    }

    public List<Feature> getFeatures() {
        return m_Features;
    }
}
