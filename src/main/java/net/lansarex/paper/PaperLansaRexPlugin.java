/*
 * Connects the single plugin-messaging channel to PaperLansaRexManager. onEnable registers the
 * channel's incoming and outgoing directions and a listener. Each incoming payload goes through
 * onIncomingPayload, which drops wrong-channel, empty and oversized messages before the manager
 * parses them. The plugin also keeps the set of mod-user UUIDs, and removing one also clears that
 * player's active chat in the manager. onDisable unregisters both directions and resets the
 * manager.
 */
package net.lansarex.paper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.jetbrains.annotations.NotNull;

/**
 * LansaRex Paper plugin main class.
 *
 * <p><b>Channel:</b> {@code lansarex:main} — single bidirectional plugin messaging
 * channel carrying byte payloads (see {@link LansaRexProtocol}).
 * Incoming payloads are size-checked and handed to the {@link PaperLansaRexManager}.</p>
 *
 * <p>Players are tracked as "mod users" via {@link #addModUser(UUID)} and
 * {@link #removeModUser(UUID)}.</p>
 */
public final class PaperLansaRexPlugin extends JavaPlugin {

    /**
     * Namespaced identifier used for both directions, so it must match the channel name the other
     * side uses.
     */
    public static final String CHANNEL = "lansarex:main";

    // --- Singleton ---
    private static PaperLansaRexPlugin instance;

    /**
     * Live mutable set; getModUsers returns this same object, so changes made through it affect
     * isModUser.
     */
    private final Set<UUID> modUsers = new HashSet<>();
    private final PaperLansaRexManager manager;

    public PaperLansaRexPlugin() {
        // The manager is built in the constructor, before onEnable, so it exists for the whole
        // plugin lifetime and can still be reset in onDisable.
        this.manager = new PaperLansaRexManager(this);
    }

    @Override
    public void onEnable() {
        // Assigned only here, so getInstance returns null until the server enables the plugin.
        instance = this;
        getLogger().info("PaperLansaRex enabling for MC 26.1.2...");

        Messenger messenger = Bukkit.getMessenger();
        // The registration checks make a repeated onEnable on the same instance skip directions
        // that are already registered.
        if (!messenger.isIncomingChannelRegistered(this, CHANNEL)) {
            messenger.registerIncomingPluginChannel(this, CHANNEL, this::onIncomingPayload);
        }
        if (!messenger.isOutgoingChannelRegistered(this, CHANNEL)) {
            messenger.registerOutgoingPluginChannel(this, CHANNEL);
        }

        Bukkit.getPluginManager().registerEvents(new PaperLansaRexListener(this), this);

        getLogger().info("PaperLansaRex enabled. Channel: " + CHANNEL);
    }

    @Override
    public void onDisable() {
        try {
            Messenger messenger = Bukkit.getMessenger();
            messenger.unregisterIncomingPluginChannel(this, CHANNEL);
            messenger.unregisterOutgoingPluginChannel(this, CHANNEL);
        } catch (Throwable ignored) {
            // best effort
        }
        // Runs even if unregistering threw, because the catch above swallows any failure.
        manager.reset();
        getLogger().info("PaperLansaRex disabled.");
    }

    // --- Accessors ---

    public static PaperLansaRexPlugin getInstance() { return instance; }
    public PaperLansaRexManager getManager() { return manager; }
    public Set<UUID> getModUsers() { return modUsers; }

    public void addModUser(UUID uuid) { modUsers.add(uuid); }

    public void removeModUser(UUID uuid) {
        modUsers.remove(uuid);
        // Losing mod status also drops the player's active chat in the manager.
        manager.removeActiveChat(uuid);
    }

    public boolean isModUser(UUID uuid) { return modUsers.contains(uuid); }

    // --- Incoming payload router ---

    private void onIncomingPayload(@NotNull String channel, @NotNull Player player, byte[] message) {
        if (!CHANNEL.equals(channel)) return;
        if (message == null || message.length == 0) return;           // empty / null payloads → silently ignore
        // Size is checked before any parsing: a 70,000-byte message is logged and dropped, while
        // one of exactly 65,535 bytes is accepted.
        if (message.length > LansaRexProtocol.MAX_PAYLOAD_BYTES) {   // hard cap before any parsing
            getLogger().warning("Rejected oversized payload from "
                + player.getName() + ": " + message.length + " bytes");
            return;
        }

        try {
            // Reader errors, such as a length over its cap or one running past the buffer, arrive
            // as IllegalArgumentException and are logged as malformed. Any other exception is
            // logged as a handling failure, so no exception leaves this callback.
            manager.handleIncoming(player, message);
        } catch (IllegalArgumentException badPayload) {
            // Malformed payload (lying length, etc.) — drop & log.
            getLogger().warning("Rejected malformed payload from "
                + player.getName() + ": " + badPayload.getMessage());
        } catch (Exception e) {
            getLogger().warning("Failed to handle payload from "
                + player.getName() + ": " + e.getMessage());
        }
    }
}
