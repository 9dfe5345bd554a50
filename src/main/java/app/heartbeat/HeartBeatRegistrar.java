/*
 * Lists the single component, from HeartBeatController.component(), that Firebase picks up through
 * this registrar.
 */
package app.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.Collections;
import java.util.List;

/**
 * Registers the heartbeat controller with Firebase's component discovery (declared in the
 * manifest), so a FirebaseApp of this app gives it as HeartBeatInfo and HeartBeatListener.
 */
public class HeartBeatRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        // A one-element list that cannot be changed, so another component needs a different list.
        return Collections.singletonList(HeartBeatController.component());
    }
}
