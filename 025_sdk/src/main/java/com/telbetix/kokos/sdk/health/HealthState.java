package com.telbetix.kokos.sdk.health;

/**
 * Liveness and readiness of a part of the program (e.g. an event consumer), read by probes.
 * global() is the process-wide instance.
 */
public class HealthState {

    private static final HealthState GLOBAL = new HealthState();

    private volatile boolean live;
    private volatile boolean ready;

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
