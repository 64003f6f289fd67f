package com.melteno.baselink.session;

/**
 * Snapshot of the current session's data.
 */
public class SessionInfo {

    /** The current session ID. Empty string if not initialized. */
    public String sessionId = "";

    /** Current session duration in seconds (from start to now). */
    public long duration = 0L;

    /** Last recorded activity timestamp (seconds). */
    public long lastActivityTime = 0L;

    /** Current session state (one of {@link SessionState} constants). */
    public int state = SessionState.UNINITIALIZED;

    /** Number of heartbeat checks performed. */
    public int heartbeatCount = 0;

    /** Timestamp when the current session started. */
    public long sessionStartTime = 0L;

    /**
     * Returns the state name as a string.
     *
     * @return "UNINITIALIZED", "ACTIVE", or "INACTIVE"
     */
    public String getStateDescription() {
        // Any value other than ACTIVE or INACTIVE, including out-of-range ints, is named
        // "UNINITIALIZED".
        return SessionState.getName(this.state);
    }

    /**
     * Checks if the session is currently active.
     *
     * @return true if state == ACTIVE
     */
    public boolean isActive() {
        // INACTIVE sessions return false here even though they are initialized.
        return SessionState.isActive(this.state);
    }

    /**
     * Checks if the session has been initialized.
     *
     * @return true if the session ID is not empty
     */
    public boolean isInitialized() {
        // Goes by sessionId, not by state, so a non-empty id counts as initialized whatever state
        // holds. A null sessionId throws here.
        return !sessionId.isEmpty();
    }

    /**
     * Returns a debug-friendly string representation.
     */
    @Override
    public String toString() {
        return "SessionInfo{" +
                "sessionId='" + sessionId + '\'' +
                ", duration=" + duration +
                ", lastActivityTime=" + lastActivityTime +
                ", state=" + getStateDescription() +
                ", heartbeatCount=" + heartbeatCount +
                ", sessionStartTime=" + sessionStartTime +
                '}';
    }
}
