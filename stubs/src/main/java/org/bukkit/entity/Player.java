// Stand-in for the Paper server's API (not the real one): a connected player and its client side.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Player {
    private final UUID id;
    private final String name;
    private final List<byte[]> received = new ArrayList<>();

    public Player(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() { return id; }

    public String getName() { return name; }

    /** Online while the server holds this player, from connecting until disconnecting. */
    public boolean isOnline() { return Bukkit.getPlayer(id) == this; }

    /** Hands the bytes to this player's client; refuses a channel the plugin has not registered outgoing. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin has not registered outgoing channel " + channel);
        }
        received.add(message.clone());
    }

    /** The client side: the payloads received since the last call, in order. */
    public List<byte[]> takeReceived() {
        List<byte[]> out = new ArrayList<>(received);
        received.clear();
        return out;
    }
}
