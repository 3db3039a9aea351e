package com.telravio.directcontrol.app;

import java.util.List;

/**
 *    Provide the behavior supportable interface.
 */
public interface BehaviorSupportable {
    /**
     *    Add the behavior.
     *
     * @param behaviorId
     */
    void addBehavior(int behaviorId);

    /**
     *    Remove the behavior.
     *
     * @param behaviorId
     */
    void removeBehavior(int behaviorId);

    /**
     *    Get the total behaviors.
     *
     * @return Return the list of size 0, instead of null if no behavior
     */
    List<Integer> getBehaviors();
}
