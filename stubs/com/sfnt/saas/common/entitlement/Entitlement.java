/*
 * Stand-in for the SafeNet entitlement model, which no package registry serves.
 */
package com.sfnt.saas.common.entitlement;

import java.util.List;

/**
 * An entitlement: the products a customer may use.
 */
public class Entitlement {

    private final List<Product> m_Products;

    public Entitlement(List<Product> p_Products) {
        m_Products = p_Products;
    }

    public List<Product> getProducts() {
        return m_Products;
    }
}
