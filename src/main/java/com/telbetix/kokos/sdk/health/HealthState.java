package com.telbetix.kokos.sdk.health;

/**
 * Liveness and readiness flags of a process, set by the component that owns them (an event
 * consumer, for example) and read by the probes. Both start false.
 */
public class HealthState {

    /**
     * Created eagerly. Other instances can still be made with new.
     */
    private static final HealthState GLOBAL = new HealthState();

    /**
     * Volatile, so a flag set by the owning thread is seen by probes running on other threads.
     */
    private volatile boolean live;
    private volatile boolean ready;

    /** The state shared by the whole process. */
    public static HealthState global() {
        return GLOBAL;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
