// Stand-in for a Bukkit server: loads the plug-in, ticks its tasks, turns console lines into events.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final Map<Runnable, long[]> tasks = new LinkedHashMap<Runnable, long[]>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private long ticks;

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void load() throws Exception {
		Properties yml = new Properties();
		// Properties reads plugin.yml as flat "key: value" lines rather than as YAML, which is
		// enough to find main.
		yml.load(Server.class.getResourceAsStream("/plugin.yml"));
		((JavaPlugin) Class.forName(yml.getProperty("main")).getConstructor().newInstance()).enable(this);
		tick();
	}

	public synchronized void schedule(Runnable task, long delay, long period) {
		tasks.put(task, new long[] { ticks + Math.max(delay, 1L), period });
	}

	/**
	 * Unlike on a real server, time passes only when this is called, by a test or by main's 50 ms
	 * timer.
	 */
	public synchronized void tick() {
		ticks++;
		for (Map.Entry<Runnable, long[]> task : tasks.entrySet()) {
			if (task.getValue()[0] == ticks) {
				task.getValue()[0] += task.getValue()[1];
				task.getKey().run();
			}
		}
	}

	public synchronized void command(String line) throws Exception {
		int colon = line.indexOf(": ");
		if (line.startsWith("/op ")) {
			player(line.substring(4)).setOp(true);
		} else if (line.startsWith("/quit ")) {
			pluginManager.callEvent(new PlayerQuitEvent(player(line.substring(6))));
		} else if (colon > 0) {
			AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player(line.substring(0, colon)), line.substring(colon + 2));
			pluginManager.callEvent(chat);
			if (!chat.isCancelled()) {
				System.out.println("<" + chat.getPlayer().getName() + "> " + chat.getMessage());
			}
		}
	}

	private Player player(String name) {
		if (!players.containsKey(name)) {
			players.put(name, new Player(name));
		}
		return players.get(name);
	}

	public static void main(String[] args) throws Exception {
		final Server server = new Server();
		server.load();
		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				server.tick();
			}
		}, 50L, 50L);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			server.command(line);
		}
		timer.cancel();
	}
}
