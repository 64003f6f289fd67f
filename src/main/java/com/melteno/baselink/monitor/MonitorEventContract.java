/*
 * Holds the shared event names and property keys: the app-exception event with its type, name,
 * reason and stack-trace fields, the ANR event with thread-name and stack-brief fields, and the
 * report-key fields for ANR and native records. It cannot be instantiated.
 */
package com.melteno.baselink.monitor;

/**
 * BaseLink Monitor 统一事件名和属性键。
 * <p>
 * 这里集中维护事件名、异常属性名与 native 相关字段，
 * 避免多个采集类重复散落硬编码。
 */
final class MonitorEventContract {
    static final String APP_EXCEPTION = "dg_app_exception";
    static final String EXCEPTION_TYPE = "exception_type";
    static final String EXCEPTION_NAME = "exception_name";
    static final String EXCEPTION_REASON = "exception_reason";
    static final String EXCEPTION_STACKTRACE = "exception_stacktrace";

    static final String ANR = "dg_anr_event";
    static final String THREAD_NAME = "thread_name";
    static final String STACK_BRIEF = "stack_brief";

    static final String ANR_REPORT_KEY = "anr_report_key";
    static final String NATIVE_CRASH_REPORT_KEY = "native_crash_report_key";

    private MonitorEventContract() {
    }
}
