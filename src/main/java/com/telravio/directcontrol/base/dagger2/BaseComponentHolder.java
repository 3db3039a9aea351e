/*
 * Static slot for one BaseComponent: the getter returns null until setBaseComponent runs, and each
 * later call replaces it.
 */
package com.telravio.directcontrol.base.dagger2;

public class BaseComponentHolder {
    private static BaseComponent baseComponent;

    public static void setBaseComponent(BaseComponent component) {
        baseComponent = component;
    }

    public static BaseComponent getBaseComponent() {
        return baseComponent;
    }
}
