// Stand-in for the Paper server's API (not the real one): the base class the server creates and enables.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Logger logger = Logger.getLogger(getClass().getSimpleName());

    public Logger getLogger() { return logger; }

    public void onEnable() {}

    public void onDisable() {}
}
