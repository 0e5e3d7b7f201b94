/*
 * Holds one named market category and its list of apps, read only through getters.
 */
package com.zj.appframework.model;

import java.util.List;

/**
 * One market category with its apps.
 */
public class MarketGroupEntity {
    private String name;
    private List<MarketAppEntity> apps;

    public String getName() {
        return name;
    }

    public List<MarketAppEntity> getApps() {
        return apps;
    }
}
