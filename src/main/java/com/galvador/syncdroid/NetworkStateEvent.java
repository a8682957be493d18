package com.galvador.syncdroid;

/**
 * Posted on the EventBus when Wi-Fi goes on or off.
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
