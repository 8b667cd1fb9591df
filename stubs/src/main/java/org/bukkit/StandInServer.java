// Stand-in for the Paper server (not the real one): loads and enables the plugin named by plugin.yml,
// connects and disconnects players, and carries their plugin messages.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;

public final class StandInServer {
    final Messenger messenger = new Messenger();
    final PluginManager pluginManager = new PluginManager();
    /** The online players, in the order they connected. */
    final Map<UUID, Player> players = new LinkedHashMap<>();

    /** Makes this the server that {@link Bukkit} answers for. */
    public StandInServer() {
        Bukkit.server = this;
    }

    /** Creates the plugin whose class the {@code main:} line of plugin.yml on the classpath names. */
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IOException("no plugin.yml on the classpath");
        String main = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("main:")) main = line.substring(5).trim();
            }
        }
        if (main == null) throw new IOException("plugin.yml has no main: line");
        return (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
    }

    public void enable(JavaPlugin plugin) { plugin.onEnable(); }

    /** Disables the plugin; as a server does, its event handlers are dropped too. */
    public void disable(JavaPlugin plugin) {
        plugin.onDisable();
        pluginManager.unregisterAll(plugin);
    }

    /** Connects a player; the UUID is made from the name, as an offline-mode server does. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(id, name);
        players.put(id, player);
        return player;
    }

    /** Fires PlayerQuitEvent, then the player is no longer online. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    /** A payload that the player's client sends on a channel. */
    public void send(Player player, String channel, byte[] payload) {
        messenger.deliver(channel, player, payload);
    }
}
