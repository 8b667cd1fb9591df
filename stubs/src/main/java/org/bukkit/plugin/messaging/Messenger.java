// Stand-in for the Paper server's API (not the real one): plugin channel registration and delivery.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
    private record Incoming(Plugin plugin, PluginMessageListener listener) {}

    private final Map<String, List<Incoming>> incoming = new HashMap<>();
    private final Map<String, Set<Plugin>> outgoing = new HashMap<>();

    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        for (Incoming r : incoming.getOrDefault(channel, List.of())) if (r.plugin() == plugin) return true;
        return false;
    }

    /** Each call adds a registration, so registering twice delivers twice. */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new ArrayList<>()).add(new Incoming(plugin, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        List<Incoming> list = incoming.get(channel);
        if (list != null) list.removeIf(r -> r.plugin() == plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(channel, Set.of()).contains(plugin);
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(channel, k -> new HashSet<>()).add(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<Plugin> set = outgoing.get(channel);
        if (set != null) set.remove(plugin);
    }

    /** Stand-in server's part: hands a player's payload to each listener of the channel, or to none. */
    public void deliver(String channel, Player player, byte[] message) {
        for (Incoming r : new ArrayList<>(incoming.getOrDefault(channel, List.of()))) {
            r.listener().onPluginMessageReceived(channel, player, message);
        }
    }
}
