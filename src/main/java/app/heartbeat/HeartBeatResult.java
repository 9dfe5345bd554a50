/*
 * Abstract holder pairing one user agent with its list of used dates.
 */
package app.heartbeat;

import java.util.List;

/**
 * The days (yyyy-MM-dd) on which heartbeats were recorded for one user agent.
 */
public abstract class HeartBeatResult {
    public abstract String getUserAgent();

    public abstract List getUsedDates();
}
