package com.melteno.baselink.session;

/**
 * SessionManager configuration.
 *
 * <p>Controls session timeout interval and heartbeat behaviour.
 *
 * <p>Usage:
 * <pre>{@code
 * SessionConfig config = new SessionConfig()
 *     .setSessionInterval(1800)
 *     .setHeartbeatInterval(60)
 *     .setEnableHeartbeat(true);
 * }</pre>
 */
public class SessionConfig {

    /** Default session interval in seconds (20 minutes). */
    public static final int DEFAULT_SESSION_INTERVAL = 1200;

    /** Default heartbeat interval in seconds (30 seconds). */
    public static final int DEFAULT_HEARTBEAT_INTERVAL = 30;

    /** Default update interval in seconds (~60 FPS). */
    public static final double DEFAULT_UPDATE_INTERVAL = 0.016;

    /** Session timeout in seconds. */
    public int sessionInterval = DEFAULT_SESSION_INTERVAL;

    /** Heartbeat interval in seconds. */
    public int heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;

    /** Update loop interval in seconds. */
    public double updateInterval = DEFAULT_UPDATE_INTERVAL;

    /** Whether heartbeat is enabled. */
    public boolean enableHeartbeat = true;

    /** Whether auto-track session events (start/pause). Set to false for manual control. */
    public boolean autoTrack = true;

    /** Default constructor. */
    public SessionConfig() {
    }

    /** Builder method: set session interval in seconds. */
    public SessionConfig setSessionInterval(int sessionInterval) {
        // No range check: zero or negative values are stored as given, as in every setter here.
        this.sessionInterval = sessionInterval;
        // Returning this lets the setters chain as in the class example.
        return this;
    }

    /** Builder method: set heartbeat interval in seconds. */
    public SessionConfig setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
        return this;
    }

    /** Builder method: set update interval in seconds. */
    public SessionConfig setUpdateInterval(double updateInterval) {
        // The value is in seconds as a double, so the default 0.016 is 16 ms per tick, about 62.5
        // ticks a second.
        this.updateInterval = updateInterval;
        return this;
    }

    /** Builder method: set whether heartbeat is enabled. */
    public SessionConfig setEnableHeartbeat(boolean enableHeartbeat) {
        // Only the flag changes; heartbeatInterval keeps its value for when heartbeat is enabled
        // again.
        this.enableHeartbeat = enableHeartbeat;
        return this;
    }

    /** Builder method: set whether auto-track session events. */
    public SessionConfig setAutoTrack(boolean autoTrack) {
        // With false, session start and pause are left to the caller.
        this.autoTrack = autoTrack;
        return this;
    }
}
