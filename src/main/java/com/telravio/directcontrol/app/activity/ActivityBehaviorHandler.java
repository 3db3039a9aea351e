package com.telravio.directcontrol.app.activity;

import com.telravio.directcontrol.app.BehaviorHandler;

/**
 * A behavior handler that acts on an activity's lifecycle through its proxy.
 */
public interface ActivityBehaviorHandler extends BehaviorHandler {
    /**
     * @return The proxy that receives the activity's lifecycle callbacks.
     */
    ActivityProxy getActivityProxy();
}
