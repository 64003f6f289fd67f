/*
 * Shared string constants for event tagging, holding the business event type.
 */
package com.melteno.analytics.thinkingdata;

public class TAConstant {

    /**
     * event type - biz
     **/
    public static final String EVENT_TYPE_BIZ = "biz";
}
