package com.galvador.syncdroid;

/**
 * Posted on the EventBus when Wi-Fi goes on or off, or its network connects or disconnects
 * (enabled false then).
 */
public class NetworkStateEvent {

    private final boolean enabled;

    public NetworkStateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
