// Stand-in for the WireGuard library's GoBackend (not served here): the tunnel device is not rebuilt.
// It keeps each tunnel's state, tells the tunnel when it changes and returns the new state.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
    private final Map<String, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (states.put(tunnel.getName(), state) != state) tunnel.onStateChange(state);
        return state;
    }

    public static class VpnService extends android.net.VpnService {
    }
}
