/*
 * Interface for recording, asynchronously, that the app is in use.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Takes note that the app was used now.
 */
public interface HeartBeatListener {
    Task recordHeartbeatAsync();
}
