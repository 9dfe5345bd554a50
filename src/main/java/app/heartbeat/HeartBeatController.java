/*
 * Records heartbeats, each a current timestamp plus the user agent, into per-application storage
 * and later returns them as one compressed, encoded payload. component() registers a factory with
 * the Firebase component system that wires in the Context, the app's persistence key, the set of
 * HeartBeatConsumer, a UserAgentPublisher provider and the background executor. Recording and
 * payload building both run on that executor, and both are skipped while the device user is
 * locked. They share storage under the instance lock, so a payload build reads and clears the
 * stored results with no store slipping in between.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class HeartBeatController implements HeartBeatInfo, HeartBeatListener {

    /**
     * On the private constructor path, each get() builds a new HeartBeatStorage for the same
     * context and application id.
     */
    private final Provider storageProvider;

    /**
     * Only its size is used: with no registered consumers, recording is skipped.
     */
    private final Set libraries;

    private final Executor executor;

    private final Provider userAgentProvider;
    private final Context appContext;

    private HeartBeatController(Context context, String applicationId, Set libraries, Provider userAgentProvider, Executor executor) {
        this(new Provider() {
            @Override
            public Object get() {
                return HeartBeatController.createStorage(context, applicationId);
            }
        }, libraries, executor, userAgentProvider, context);
    }

    /**
     * Package-private so a storage provider and executor can be passed in directly.
     */
    HeartBeatController(Provider storageProvider, Set libraries, Executor executor, Provider userAgentProvider, Context appContext) {
        this.storageProvider = storageProvider;
        this.libraries = libraries;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.appContext = appContext;
    }

    private static HeartBeatController createInstance(Qualified executorQualifier, ComponentContainer container) {
        // The app's persistence key serves as the storage application id.
        return new HeartBeatController(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(), container.setOf(HeartBeatConsumer.class), container.getProvider(UserAgentPublisher.class), (Executor) container.get(executorQualifier));
    }

    public static Component component() {
        Qualified backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        return Component.builder(HeartBeatController.class, HeartBeatInfo.class, HeartBeatListener.class).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(HeartBeatConsumer.class)).add(Dependency.requiredProvider(UserAgentPublisher.class)).add(Dependency.required(backgroundExecutor)).factory(container -> createInstance(backgroundExecutor, container)).build();
    }

    // Serializes the stored heartbeats to JSON, then gzips and Base64-encodes them (URL-safe, no padding, no wrap).
    private String buildHeartbeatPayload() throws IOException, JSONException {
        // Same lock as recordHeartbeat, making read-then-clear atomic with respect to stores.
        synchronized (this) {
            HeartBeatStorage storage = (HeartBeatStorage) storageProvider.get();
            List results = storage.getStoredResults();
            // Results are cleared before encoding, so a later JSON or compression error does not
            // bring them back.
            storage.clearStoredResults();
            JSONArray heartBeats = new JSONArray();
            for (int i = 0; i < results.size(); i++) {
                HeartBeatResult result = (HeartBeatResult) results.get(i);
                JSONObject heartBeatObject = new JSONObject();
                heartBeatObject.put("agent", result.getUserAgent());
                heartBeatObject.put("dates", new JSONArray(result.getUsedDates()));
                heartBeats.put(heartBeatObject);
            }
            JSONObject payload = new JSONObject();
            // Resulting shape: {"heartbeats":[{"agent":"...","dates":[...]}],"version":"2"}.
            payload.put("heartbeats", heartBeats);
            payload.put("version", "2");
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // Gzip output feeds the Base64 stream; closing gzip first writes its trailer, and
            // closing Base64 afterwards emits the final partial group.
            Base64OutputStream base64Out = new Base64OutputStream(outStream, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            try {
                OutputStream gzipOut = new GZIPOutputStream(base64Out);
                try {
                    gzipOut.write(payload.toString().getBytes("UTF-8"));
                } catch (Throwable writeError) {
                    try {
                        gzipOut.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }
                    throw writeError;
                }
                gzipOut.close();
            } catch (Throwable gzipError) {
                try {
                    base64Out.close();
                } catch (Throwable closeError) {
                    gzipError.addSuppressed(closeError);
                }
                throw gzipError;
            }
            base64Out.close();
            // Base64 output is ASCII, so decoding it as UTF-8 is exact.
            return outStream.toString("UTF-8");
        }
    }

    private static HeartBeatStorage createStorage(Context context, String applicationId) {
        return new HeartBeatStorage(context, applicationId);
    }

    private Void recordHeartbeat() {
        // Each store takes the time at the moment it runs on the executor, not when
        // recordHeartbeatAsync was called.
        synchronized (this) {
            ((HeartBeatStorage) storageProvider.get()).storeHeartBeat(System.currentTimeMillis(), ((UserAgentPublisher) userAgentProvider.get()).getUserAgent());
        }
        return null;
    }

    @Override
    public Task getHeartBeatPayload() {
        // While the user is locked an empty string is returned at once and storage is not touched.
        if (!UserManagerCompat.isUserUnlocked(appContext)) {
            return Tasks.forResult("");
        }
        return Tasks.call(executor, new Callable() {
            @Override
            public Object call() throws Exception {
                return buildHeartbeatPayload();
            }
        });
    }

    public Task recordHeartbeatAsync() {
        // With no consumers or a locked user, the task completes with null and nothing is stored.
        if (libraries.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(appContext)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(executor, new Callable() {
            @Override
            public Object call() throws Exception {
                return recordHeartbeat();
            }
        });
    }
}
