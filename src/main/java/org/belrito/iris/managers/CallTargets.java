/*
 * Lazily creates one shared holder of a single CallTarget; the getter and setter lock that holder,
 * so a read from any thread sees the latest set value.
 */
package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.model.CallTarget;

/** The current call-room target of the room shortcuts. */
public class CallTargets {

    private static CallTargets instance;

    /**
     * Null until first set; setting null clears it.
     */
    private CallTarget currentTarget;

    public static synchronized CallTargets getInstance() {
        if (instance == null) {
            instance = new CallTargets();
        }
        return instance;
    }

    public synchronized CallTarget getCurrentTarget() {
        return currentTarget;
    }

    public synchronized void setCurrentTarget(CallTarget target) {
        this.currentTarget = target;
    }
}
