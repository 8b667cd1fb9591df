// Stand-in for the Paper server's API (not the real one): the static entry point the plugin calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;

public final class Bukkit {
    /** The running stand-in server; set when a StandInServer is made. */
    static StandInServer server;

    private Bukkit() {}

    public static Messenger getMessenger() { return server.messenger; }

    public static PluginManager getPluginManager() { return server.pluginManager; }

    public static Collection<Player> getOnlinePlayers() { return new ArrayList<>(server.players.values()); }

    /** The online player with this UUID, or null. */
    public static Player getPlayer(UUID id) { return server.players.get(id); }
}
