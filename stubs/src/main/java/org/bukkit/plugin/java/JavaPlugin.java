// Stand-in for the Bukkit API: a plug-in, enabled by the server that loads it.
package org.bukkit.plugin.java;

import org.bukkit.Server;

public abstract class JavaPlugin {
	private Server server;

	public Server getServer() {
		return server;
	}

	public void onEnable() {
	}

	public final void enable(Server server) {
		this.server = server;
		onEnable();
	}
}
