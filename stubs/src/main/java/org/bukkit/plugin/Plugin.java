// Stand-in for the Paper server's API (not the real one).
package org.bukkit.plugin;

public interface Plugin {
}
