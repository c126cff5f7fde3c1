/*
 * String constants that group analytics categories, actions and event names, of the kind
 * AnalyticsUtil.sendEvent takes for its category and action strings.
 */
package me.quavovio.smartlock.utils;

/**
 * Analytics defines
 */
public interface AnalyticsDefine {
    /**
     * Analytics categories
     */
    interface Category {
        String LOCK_UNLOCK_BUTTON = "LOCK_UNLOCK_BUTTON";
        String LOCK_UNLOCK_SLIDER = "LOCK_UNLOCK_SLIDER";
        String HANDS_FREE_UNLOCK = "HANDS_FREE_UNLOCK";
    }


    /**
     * Analytics actions
     */
    interface Action {
        String LOCK = "LOCK";
        String UNLOCK = "UNLOCK";
    }


    /**
     * Analytics events
     */
    interface Event {
        String EXECUTED = "EXECUTED";
        String CANCEL = "CANCEL";
    }
}
