package com.melteno.baselink.session;

/**
 * Session state constants.
 *
 * <ul>
 *   <li>UNINITIALIZED = 0 — session manager not yet started</li>
 *   <li>ACTIVE = 1 — session is running</li>
 *   <li>INACTIVE = 2 — session is inactive</li>
 * </ul>
 */
public final class SessionState {

    /** Session manager not yet started. */
    public static final int UNINITIALIZED = 0;

    /** Session is currently active. */
    public static final int ACTIVE = 1;

    /** Session is inactive. */
    public static final int INACTIVE = 2;

    /**
     * Holds only int constants and static helpers.
     */
    private SessionState() {
        // prevent instantiation
    }

    /**
     * Returns the human-readable name for a session state value.
     *
     * @param state the state int
     * @return "UNINITIALIZED", "ACTIVE", or "INACTIVE"
     */
    public static String getName(int state) {
        // Unknown values fall to the default branch, so getName(7) returns "UNINITIALIZED".
        switch (state) {
            case ACTIVE:
                return "ACTIVE";
            case INACTIVE:
                return "INACTIVE";
            default:
                return "UNINITIALIZED";
        }
    }

    /**
     * Checks if the given state represents an initialized session
     * (either ACTIVE or INACTIVE).
     */
    public static boolean isInitialized(int state) {
        // UNINITIALIZED and any value outside 1 and 2 give false.
        return state == ACTIVE || state == INACTIVE;
    }

    /**
     * Checks if the given state is ACTIVE.
     */
    public static boolean isActive(int state) {
        return state == ACTIVE;
    }

    /**
     * Checks if the given state is INACTIVE.
     */
    public static boolean isInactive(int state) {
        return state == INACTIVE;
    }
}
