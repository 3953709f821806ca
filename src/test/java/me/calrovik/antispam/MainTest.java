/*
 * Feeds console lines such as "name: text", "/op name" or "/quit name" to the stub server and
 * checks the captured output for each chat rule.
 */
package me.calrovik.antispam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.Before;
import org.junit.Test;

public class MainTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh server and an empty chat
	 * history.
	 */
	private final Server server = new Server();

	@Before
	public void load() throws Exception {
		System.setOut(new PrintStream(out, true));
		// Loading also runs tick 1, which the minute test counts on.
		server.load();
	}

	private String say(String line) throws Exception {
		out.reset();
		server.command(line);
		return out.toString();
	}

	private void passes(String line) throws Exception {
		// For "bob: OK" this expects exactly "<bob> OK", with no warning before it.
		assertEquals("<" + line.replace(": ", "> ") + "\n", say(line));
	}

	@Test
	public void shoutIsLowercasedAndWarned() throws Exception {
		String said = say("bob: WHAT IS UP");
		assertTrue(said, said.contains("too many uppercases.\n<bob> what is up\n"));
		passes("bob: OK");
	}

	@Test
	public void threeEqualCharactersAreRefused() throws Exception {
		assertTrue(say("a: heyyy there").contains("too many duplicated characters"));
		assertTrue(say("a: lol!!!").contains("too many duplicated characters"));
		// Three zeros pass, so the test expects repeated digits to be allowed.
		passes("a: 1000");
	}

	@Test
	public void specialCharacterMoreThanFiveTimesIsRefused() throws Exception {
		assertTrue(say("a: a,b,c,d,e,f,g").contains("same character too often"));
		passes("a: a,b,c,d,e,f");
	}

	@Test
	public void repeatIsRefused() throws Exception {
		passes("a: hello world");
		assertTrue(say("a: HELLO WORLD").matches("(?s).*wait .f(59|60) second.*"));
		assertTrue(say("a: hello world again").contains("not allowed to repeat"));
		assertTrue(say("a: hallo wurld").contains("not allowed to repeat"));
		passes("a: hi");
		passes("a: hi!");
	}

	@Test
	public void operatorPassesUntouched() throws Exception {
		say("/op carol");
		passes("carol: HEYYY!!!");
		passes("carol: HEYYY!!!");
	}

	@Test
	public void quitForgetsHistory() throws Exception {
		passes("a: hello world");
		say("/quit a");
		passes("a: hello world");
	}

	@Test
	public void historyIsForgottenEachMinute() throws Exception {
		passes("a: hello world");
		// Load left the server at tick 1, so the loop ends at tick 1200, which is 60 s of 50 ms
		// ticks. The history must last through it and clear on tick 1201.
		for (int i = 1; i < 1200; i++) {
			server.tick();
		}
		assertTrue(say("a: hello world").contains("not allowed to repeat"));
		server.tick();
		passes("a: hello world");
	}

	@Test
	public void nullMessageIsCancelled() throws Exception {
		// The event is built directly because command cannot produce a null message.
		AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(new Player("a"), null);
		server.getPluginManager().callEvent(chat);
		assertTrue(chat.isCancelled());
	}
}
