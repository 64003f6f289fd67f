package com.melteno.baselink.session;

/**
 * Callback interface for session lifecycle events.
 *
 * <p>All methods except {@link #onSessionStart(String, long, long)} have default
 * no-op implementations. Override only the optional methods you need.
 */
public interface SessionDelegate {

    /**
     * Called when session will start.
     *
     * @param newSessionId the newly generated session ID
     */
    default void onSessionWillStart(String newSessionId) {
    }

    /**
     * Called when session has started.
     *
     * @param sessionId           the started session ID
     * @param lastSessionDuration duration of the session before this one, in seconds
     * @param lastActivityTime    when that session was last active, in seconds
     */
    void onSessionStart(String sessionId, long lastSessionDuration, long lastActivityTime);

    /**
     * Called when session has paused.
     *
     * @param sessionId the paused session's ID
     * @param duration  session duration so far
     */
    default void onSessionPause(String sessionId, long duration) {
    }

    /**
     * Called on each heartbeat tick.
     *
     * @param sessionId             the current session ID
     * @param sessionDuration       session duration so far, in seconds
     * @param timeSinceLastActivity idle time, in seconds
     */
    default void onHeartbeat(String sessionId, long sessionDuration, long timeSinceLastActivity) {
    }
}
