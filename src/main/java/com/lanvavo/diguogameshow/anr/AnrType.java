/*
 * Lists the ANR sources, each with a numeric code and a lowercase name. The names feed event ids,
 * stored-record sources and report file names.
 */
package com.lanvavo.diguogameshow.anr;

public enum AnrType {
    // ANR来源类型
    UNKNOWN(0, "unknown"),
    SIGQUIT(1, "sigquit"),
    EXIT_INFO(2, "exit_info"),   // Android 11+
    WATCHDOG(3, "watchdog");

    private final int value;
    private final String name;

    AnrType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear search over the constants; an unmatched code maps to UNKNOWN instead of throwing.
     */
    public static AnrType fromValue(int value) {
        AnrType[] values = values();
        for (AnrType type : values) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Matching is case-sensitive, and a null or unknown name returns UNKNOWN because equals(null)
     * is false.
     */
    public static AnrType fromName(String name) {
        AnrType[] values = values();
        for (AnrType type : values) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
