package com.telravio.directcontrol.app;

/**
 *    Define the behavior handler interface.
 */
public interface BehaviorHandler {
    /**
     *    Get the ID of the handler.
     *
     * @return Return the ID of the handler.
     */
    int getBehaviorId();

    /**
     *    Provide the real handler.
     *
     *    If there is a risk of leaking, the implementation should return set handler,
     *    which can be removed from the list later to avoid leaking.
     *
     * @return Return the handler, return null to disable the access.
     */
    BehaviorHandler provide();
}
