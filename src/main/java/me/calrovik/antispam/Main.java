/*
 * Filters player chat for spam on the asynchronous chat event, running each message through case,
 * repeated-character and repetition checks before it is let through. Each accepted message, after
 * normalization, is appended to a per-player history keyed by player name. A repeating task
 * empties that history every 1200 ticks, and onQuit drops the leaving player's entry. The same
 * task records when the next clearing is due, and the chat handler turns that into the seconds
 * shown in repeat warnings. A failing check cancels the event, tells the sender and returns, so
 * later checks and recording are skipped.
 */
package me.calrovik.antispam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin implements Listener {
	/**
	 * Epoch milliseconds of the next history clearing. It is volatile because the timer writes it
	 * while asynchronous chat threads read it.
	 */
	private volatile long willBeCleared = 0L;

	@Override
	public void onEnable() {
		getServer().getPluginManager().registerEvents(this, this);

		// Forget all remembered messages once per minute
		(new BukkitRunnable() {
			public void run() {
				lastMessages.clear();
				// Only the time of the next clearing is stored, so warnings can report the seconds
				// left until the history is empty again.
				willBeCleared = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1L);
			}
		}).runTaskTimer(this, -1L, 1200L);

	}

	/**
	 * Synchronized because chat events arrive off the main thread while the timer clears the map.
	 */
	private final Map<String, List<String>> lastMessages = Collections
			.synchronizedMap(new HashMap<String, List<String>>());
	private final List<Pattern> patterns = new ArrayList<Pattern>();

	/**
	 * Characters that may appear at most five times anywhere in a message, adjacent or not.
	 */
	private final char[] special = "+/!,.".toCharArray();

	@EventHandler(priority = EventPriority.LOW)
	public void onChat(AsyncPlayerChatEvent event) {
		if (event.getPlayer().hasPermission("antispam.bypass")) {
			return;
		}

		if (!this.lastMessages.containsKey(event.getPlayer().getName())) {
			this.lastMessages.put(event.getPlayer().getName(), new ArrayList<String>());
		}

		String next = event.getMessage();
		if (next == null) {
			event.setCancelled(true);
			return;
		}

		// The case counts and the special-character check below use the original text, not the
		// filtered one.
		char[] arr = next.toCharArray();

		int lowerCases = 0;
		int upperCases = 0;

		for (int i = 0; i < arr.length; i++) {
			if (Character.isUpperCase(arr[i])) {
				upperCases++;
			}
			if (Character.isLowerCase(arr[i])) {
				lowerCases++;
			}
		}

		// More upper than lower case letters lowercases the whole message, for example "HELLO you"
		// (5 upper, 3 lower).
		if (upperCases > lowerCases && next.length() > 3) {
			next = next.toLowerCase();
		}

		for (Pattern pattern : patterns) {
			next = pattern.matcher(next).replaceAll("");
		}

		if (hasTooManyDuplicates(next)) {
			event.getPlayer().sendMessage(ChatColor.RED + "Your message contains too many duplicated characters.");
			event.setCancelled(true);
			return;
		}

		for (char c : this.special) {
			int count = 0;
			for (char l : arr) {
				if (l == c) {
					count++;
				}
			}

			if (count > 5) {
				event.getPlayer().sendMessage(ChatColor.RED + "Your message contains the same character too often.");
				event.setCancelled(true);
				return;
			}
		}

		// Whole seconds left until the next clearing, truncated by the conversion.
		long cooldown = TimeUnit.MILLISECONDS.toSeconds(this.willBeCleared - System.currentTimeMillis());

		List<String> previous = this.lastMessages.get(event.getPlayer().getName());
		if (previous == null) {
			previous = new ArrayList<String>();
		}

		for (String p : previous) {
			if (event.getMessage().equalsIgnoreCase(p)) {
				event.getPlayer()
						.sendMessage(ChatColor.RED + "You are not allowed to repeat the same, please wait " + ChatColor.WHITE
								+ cooldown + " seconde(n)" + ChatColor.RED + " second(s) until you can say this again.");
				event.setCancelled(true);
				return;
			}
		}

		// Fuzzy matching only applies to filtered messages of at least 10 characters, so short
		// replies like "ok" can be repeated.
		if (next.length() >= 10) {
			for (String p : previous) {
				if ((p.contains(next) || next.contains(p)) && p.length() >= 10) {
					event.getPlayer()
							.sendMessage(ChatColor.RED + "You are not allowed to repeat the same, please wait " + ChatColor.WHITE
									+ cooldown + " seconde(n)" + ChatColor.RED + " second(s) until you can say this again.");
					event.setCancelled(true);
					return;
				}
			}

			for (String p : previous) {
				// After removing '!', '.' and ',', an edit distance of 3 or less counts as a
				// repeat. For example, "hello there world" against "hello there worlds" is 1.
				if (StringUtils.getLevenshteinDistance(p.replace("!", "").replace(".", "").replace(",", ""),
						next.replace("!", "").replace(".", "").replace(",", "")) <= 3) {
					event.getPlayer()
							.sendMessage(ChatColor.RED + "You are not allowed to repeat the same, please wait " + ChatColor.WHITE
									+ cooldown + " seconde(n)" + ChatColor.RED + " second(s) until you can say this again.");
					event.setCancelled(true);
					return;
				}
			}
		}

		// Repeats the earlier uppercase test only to notify the sender, since the text was already
		// lowercased. The isCancelled check skips the notice if another listener cancelled the
		// event.
		if (upperCases > lowerCases && next.length() > 3) {
			next = next.toLowerCase();

			if (!event.isCancelled()) {
				event.getPlayer().sendMessage(ChatColor.RED + "Your message contains too many uppercases.");
			}
		}

		event.setMessage(next);

		List<String> old = this.lastMessages.get(event.getPlayer().getName());
		if (old == null) {
			old = new ArrayList<String>();
		}
		// The stored form is the filtered, possibly lowercased text.
		old.add(next);
		this.lastMessages.put(event.getPlayer().getName(), old);

	}

	/**
	 * Returns true at the first run of three identical characters that does not start with a
	 * digit. For example, "heyyy" matches at the first 'y', while "1000" passes because the run
	 * begins with a digit.
	 */
	private boolean hasTooManyDuplicates(String inputString) {
		char[] arr = inputString.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			char c = arr[i];
			if (Character.isDigit(c)) {
				continue;
			}
			int count = 0;
			for (int a = 0; a < arr.length - i; a++) {
				if (arr[i + a] == c) {
					count++;
				} else {
					break;
				}

				if (count >= 3) {
					return true;
				}
			}
		}
		return false;
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		if (this.lastMessages.containsKey(event.getPlayer().getName()))
			this.lastMessages.remove(event.getPlayer().getName());
	}

}
