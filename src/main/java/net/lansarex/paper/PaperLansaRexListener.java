package net.lansarex.paper;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Server events for the LansaRex plugin: a player who quits stops being a mod user and leaves
 * their chat.
 */
public final class PaperLansaRexListener implements Listener {

    private final PaperLansaRexPlugin plugin;

    public PaperLansaRexListener(PaperLansaRexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.removeModUser(event.getPlayer().getUniqueId());
    }
}
