// Stand-in for the WireGuard library's Config (not served here): parses the WireGuard text,
// [Interface] and [Peer] sections of "Key = Value" lines, and throws on text that is not one.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Config {
    private final Map<String, String> interfaceSection;
    private final List<Map<String, String>> peers;

    private Config(Map<String, String> interfaceSection, List<Map<String, String>> peers) {
        this.interfaceSection = interfaceSection;
        this.peers = peers;
    }

    /**
     * Bad text here gives an IOException whose message names the line, where the WireGuard library
     * throws its BadConfigException; values such as PrivateKey are kept as plain text and not
     * checked, unlike the library.
     */
    public static Config parse(BufferedReader reader) throws IOException {
        Map<String, String> interfaceSection = null;
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> section = null;
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            int comment = line.indexOf('#');
            if (comment >= 0) line = line.substring(0, comment);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (interfaceSection != null) throw new IOException("Line " + number + ": a second [Interface]");
                section = interfaceSection = new LinkedHashMap<>();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                peers.add(section = new LinkedHashMap<>());
            } else if (section == null) {
                throw new IOException("Line " + number + " is outside [Interface] and [Peer]");
            } else {
                int equals = line.indexOf('=');
                if (equals <= 0) throw new IOException("Line " + number + " is not Key = Value");
                section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        if (interfaceSection == null || !interfaceSection.containsKey("PrivateKey"))
            throw new IOException("The config has no [Interface] with a PrivateKey");
        return new Config(interfaceSection, peers);
    }
}
