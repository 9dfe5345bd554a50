/*
 * Interface for reading every stored heartbeat as one asynchronous task.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Gives the recorded heartbeats as one payload.
 */
public interface HeartBeatInfo {
    Task getHeartBeatPayload();
}
