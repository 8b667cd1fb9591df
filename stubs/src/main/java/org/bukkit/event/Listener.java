// Stand-in for the Paper server's API (not the real one).
package org.bukkit.event;

public interface Listener {
}
