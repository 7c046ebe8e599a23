// Stand-in for the WireGuard library's Tunnel (not served here): only what MainActivity uses.
package com.wireguard.android.backend;

public interface Tunnel {
    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}
