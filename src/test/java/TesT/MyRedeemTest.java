/*
 * Drives the MyRedeem plugin end to end: run feeds console, player and op lines to a Server and
 * returns what it printed, and each test compares that with the lines it expects. Expected
 * messages come from the messages.yml copied into the data folder, so the tests follow that file's
 * wording. Lasting state is in the YAML files under plugins/MyRedeem. The helpers read those files
 * from disk, and edit changes them by hand before start() or a reload makes the plugin read them
 * again.
 */
package TesT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the plugin from plugin.yml as the start does, and types lines at it. */
class MyRedeemTest {

	/**
	 * JUnit gives each test method its own empty directory as the plugins folder, so nothing
	 * carries over between tests.
	 */
	@TempDir
	File plugins;
	/**
	 * A second start() in a test builds a new Server that prints into this same buffer.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;

	@BeforeEach
	void start() throws Exception {
		// Building the Server enables the plugin at once, so its data files exist before a test
		// begins; autoflush puts each printed line in the buffer immediately.
		server = new Server(new PrintStream(output, true, StandardCharsets.UTF_8), plugins);
	}

	/** Runs the lines and gives back what the server printed for them. */
	private List<String> run(String... lines) {
		output.reset();
		for (String line : lines) {
			server.handle(line);
		}
		// split drops the empty string after the last newline, so two printed lines give two
		// items; a run that prints nothing gives one empty string.
		return List.of(output.toString(StandardCharsets.UTF_8).split("\n"));
	}

	private File data(String name) {
		return new File(plugins, "MyRedeem/" + name);
	}

	private YamlConfiguration file(String name) {
		// Reads what is on disk now, so assertions see only what the plugin has saved.
		return YamlConfiguration.loadConfiguration(data(name));
	}

	/** Changes a file in the data folder by hand, as a server owner would. */
	private void edit(String name, String path, Object value) throws IOException {
		// Loading and saving the whole file keeps its other keys; the tests follow each edit with
		// start() or a reload before relying on it.
		YamlConfiguration yaml = file(name);
		yaml.set(path, value);
		yaml.save(data(name));
	}

	/** The line that a sender gets for a key of messages.yml. */
	private String message(String sender, String key) {
		// '&' codes become '§', as the printed lines carry them; a key missing from messages.yml
		// makes this throw a NullPointerException.
		return sender + ": " + ChatColor.translateAlternateColorCodes('&', file("messages.yml").getString(key));
	}

	@Test
	void enableCopiesTheFilesAndKeepsThoseAlreadyThere() throws Exception {
		for (String name : List.of("config.yml", "messages.yml", "playerstats.yml")) {
			assertTrue(data(name).isFile());
		}
		run("myredeem createcode abc 1 say a b");
		// Starting again over a hand-written messages.yml checks that enabling keeps existing
		// files; the code made before the restart is still listed too.
		Files.writeString(data("messages.yml").toPath(), "codes_header: '&cHere'\n");
		start();
		assertEquals(List.of("CONSOLE: §cHere", "CONSOLE: - abc"), run("myredeem listcodes"));
	}

	@Test
	void tabCompletesOnlyTheSubcommand() {
		// Completion ignores case and gives non-op Steve the same three subcommands, and it offers
		// nothing for an argument after the subcommand.
		assertEquals(List.of("[redeem, reload, reset]", "[redeem, reload, reset]", "[]"),
				run("myredeem re\t", "Steve: myredeem RE\t", "myredeem redeem a\t"));
	}

	@Test
	void usageWithoutOrWithAnUnknownSubcommand() {
		String usage = "CONSOLE: /myredeem <redeem|createcode|createrandomcode|deletecode|listcodes|setuses|addreward|reset|checkcodes|reload|help>";
		// The plain usage line is what PluginCommand sends when the executor returns false; only
		// the bare command gets myredeem_usage before it.
		assertEquals(List.of(message("CONSOLE", "myredeem_usage"), usage, usage), run("myredeem", "myredeem nothing"));
	}

	@Test
	void redeemRunsTheRewardsAndRecordsThePlayer() {
		run("myredeem createcode abc 3 give %player% diamond", "op Steve", "op Alex");
		// '/redeem abc' works because handle strips a leading slash; each reward runs as the
		// console with %player% filled in.
		assertEquals(List.of("CONSOLE ran: give Steve diamond", message("Steve", "redeem_success"),
				"CONSOLE ran: give Alex diamond", message("Alex", "redeem_success")),
				run("Steve: myredeem redeem abc", "Alex: /redeem abc"));
		assertEquals(1, file("config.yml").getInt("codes.abc.uses"));
		assertTrue(file("playerstats.yml").isSet("usedCodes.Steve.abc"));
		assertTrue(file("playerstats.yml").isSet("usedCodes.Alex.abc"));
		assertEquals(List.of(message("CONSOLE", "only_players"), message("Steve", "redeem_usage"),
				message("Steve", "invalid_code")), run("redeem abc", "Steve: redeem", "Steve: redeem nope"));
	}

	@Test
	void usesCountDownToExpiredAndMinusOneIsUnlimited() {
		run("myredeem createcode one 1 say %player% won", "myredeem createcode free -1 say %player% won", "op A", "op B");
		run("A: redeem one", "A: redeem free", "B: redeem free");
		// 'one' had 1 use, so A's redemption left 0 and B gets code_expired; 'free' at -1 is never
		// counted down.
		assertEquals(List.of(message("B", "code_expired")), run("B: redeem one"));
		assertEquals(0, file("config.yml").getInt("codes.one.uses"));
		assertEquals(-1, file("config.yml").getInt("codes.free.uses"));
	}

	@Test
	void codePermissionMustBeHeldAndInItsNamespace() throws Exception {
		run("myredeem createcode abc 5 say a b");
		edit("config.yml", "codes.other.uses", 5);
		edit("config.yml", "codes.other.permission", "redeem.use");
		edit("config.yml", "codes.open.uses", 5);
		edit("config.yml", "codes.open.commands", List.of("say open"));
		// Only a plugin enabled afresh reads the hand-added codes.
		start();
		// Ops belong to a Server, so this must follow start().
		run("op Op");
		// Non-op Steve lacks myredeem.code.abc; 'other' names a permission outside myredeem.code.,
		// so even an op gets invalid_code; 'open' has no permission set, so Steve may redeem it.
		assertEquals(List.of(message("Steve", "no_permission"), message("Op", "invalid_code"), "CONSOLE ran: say open",
				message("Steve", "redeem_success")), run("Steve: redeem abc", "Op: redeem other", "Steve: redeem open"));
	}

	@Test
	void createCodeStoresUsesPermissionAndCommand() {
		// A second createcode for abc gets code_exists and keeps the first code with its 5 uses; a
		// one-word reward gets createcode_usage and makes no code.
		assertEquals(List.of(message("CONSOLE", "code_created"), message("CONSOLE", "code_exists"),
				message("CONSOLE", "createcode_usage")),
				run("myredeem createcode abc 5 give %player% diamond 2", "myredeem createcode abc 1 say a b",
						"myredeem createcode xyz 5 give"));
		YamlConfiguration config = file("config.yml");
		assertEquals(5, config.getInt("codes.abc.uses"));
		assertEquals("myredeem.code.abc", config.getString("codes.abc.permission"));
		assertEquals(List.of("give %player% diamond 2"), config.getStringList("codes.abc.commands"));
		// Creating a code also registers its permission with the server.
		assertNotNull(server.getPluginManager().getPermission("myredeem.code.abc"));
		assertFalse(config.isSet("codes.xyz"));
	}

	@Test
	void nonNumericUsesLeaveNoCode() {
		assertEquals(Collections.nCopies(2, message("CONSOLE", "uses_invalid")),
				run("myredeem createcode abc many give a b", "myredeem createrandomcode many give a"));
		assertTrue(file("config.yml").getConfigurationSection("codes").getKeys(false).isEmpty());
	}

	@Test
	void createRandomCodeMakesAnEightCharacterCode() {
		List<String> lines = run("myredeem createrandomcode 2 give %player% diamond", "myredeem createrandomcode 2");
		YamlConfiguration config = file("config.yml");
		String code = config.getConfigurationSection("codes").getKeys(false).iterator().next();
		// Eight characters from letters, digits and @$%!?; the code itself is the failure message.
		assertTrue(code.matches("[a-zA-Z0-9@$%!?]{8}"), code);
		// random_code serves as a format string with the new code as its argument; the second line
		// lacks a reward and gets createrandomcode_usage.
		assertEquals(List.of(String.format(message("CONSOLE", "random_code"), code),
				message("CONSOLE", "createrandomcode_usage")), lines);
		assertEquals(2, config.getInt("codes." + code + ".uses"));
		assertEquals("myredeem.code." + code, config.getString("codes." + code + ".permission"));
		assertEquals(List.of("give %player% diamond"), config.getStringList("codes." + code + ".commands"));
	}

	@Test
	void deleteCodeRemovesItsSection() {
		run("myredeem createcode abc 5 say a b", "myredeem createcode keep 5 say a b");
		assertEquals(List.of(message("CONSOLE", "code_deleted"), message("CONSOLE", "invalid_code"),
				message("CONSOLE", "deletecode_usage")),
				run("myredeem deletecode abc", "myredeem deletecode abc", "myredeem deletecode"));
		assertEquals(Set.of("keep"), file("config.yml").getConfigurationSection("codes").getKeys(false));
	}

	@Test
	void listCodesShowsEachCode() {
		assertEquals(List.of(message("CONSOLE", "no_codes")), run("myredeem listcodes"));
		run("myredeem createcode abc 5 say a b", "myredeem createcode xyz 5 say a b");
		assertEquals(List.of(message("CONSOLE", "codes_header"), "CONSOLE: - abc", "CONSOLE: - xyz"),
				run("myredeem listcodes"));
	}

	@Test
	void setUsesOverwritesTheCount() {
		run("myredeem createcode abc 5 say a b");
		assertEquals(List.of(message("CONSOLE", "uses_changed"), message("CONSOLE", "uses_invalid"),
				message("CONSOLE", "invalid_code"), message("CONSOLE", "setuses_usage")),
				run("myredeem setuses abc 9", "myredeem setuses abc lots", "myredeem setuses nope 1", "myredeem setuses abc"));
		// Only the first call changed anything: a non-number, an unknown code and a missing count
		// left uses at 9.
		assertEquals(9, file("config.yml").getInt("codes.abc.uses"));
	}

	@Test
	void addRewardAppendsACommand() {
		run("myredeem createcode abc 5 give %player% diamond", "op Steve");
		assertEquals(List.of(message("CONSOLE", "reward_added"), message("CONSOLE", "invalid_code"),
				message("CONSOLE", "addreward_usage")),
				run("myredeem addreward abc say %player% got abc", "myredeem addreward nope say hi", "myredeem addreward abc"));
		assertEquals(List.of("give %player% diamond", "say %player% got abc"),
				file("config.yml").getStringList("codes.abc.commands"));
		assertEquals(List.of("CONSOLE ran: give Steve diamond", "CONSOLE ran: say Steve got abc",
				message("Steve", "redeem_success")), run("Steve: redeem abc"));
	}

	@Test
	void oneRedemptionPerPlayerUntilReset() {
		run("myredeem createcode abc 5 give %player% diamond", "op Steve", "Steve: redeem abc");
		assertEquals(List.of(message("Steve", "already_redeemed")), run("Steve: redeem abc"));
		// With no record left, the second reset gets invalid_reset, and Steve can then redeem abc
		// again.
		assertEquals(List.of(message("CONSOLE", "code_reset"), message("CONSOLE", "invalid_reset"),
				message("CONSOLE", "invalid_code"), message("CONSOLE", "reset_usage")),
				run("myredeem reset Steve abc", "myredeem reset Steve abc", "myredeem reset Steve nope", "myredeem reset Steve"));
		assertFalse(file("playerstats.yml").isSet("usedCodes.Steve.abc"));
		assertEquals(List.of("CONSOLE ran: give Steve diamond", message("Steve", "redeem_success")),
				run("Steve: redeem abc"));
	}

	@Test
	void checkCodesListsWhatAPlayerRedeemed() {
		run("myredeem createcode abc 5 say a b", "myredeem createcode xyz 5 say a b", "op Steve", "Steve: redeem abc",
				"Steve: redeem xyz");
		assertEquals(List.of(message("CONSOLE", "redeemed_codes_list"), "CONSOLE: - abc", "CONSOLE: - xyz",
				message("CONSOLE", "no_codes_redeemed"), message("CONSOLE", "checkcodes_usage")),
				run("myredeem checkcodes Steve", "myredeem checkcodes Alex", "myredeem checkcodes"));
	}

	@Test
	void reloadReadsHandEditsOfAllThreeFiles() throws Exception {
		run("myredeem createcode abc 5 say a b", "op Steve");
		edit("config.yml", "codes.abc.uses", 0);
		edit("messages.yml", "reload_success", "&aDone");
		edit("playerstats.yml", "usedCodes.Alex.abc", true);
		// All three files were edited while the plugin ran; the new message, abc at 0 uses and
		// Alex's added record all show after reload.
		assertEquals(List.of("CONSOLE: §aDone", message("Steve", "code_expired"), message("CONSOLE", "redeemed_codes_list"),
				"CONSOLE: - abc"), run("myredeem reload", "Steve: redeem abc", "myredeem checkcodes Alex"));
	}

	@Test
	void helpListsTheTenSubcommands() {
		// Each empty message prints as 'CONSOLE: ' with its trailing space, after the header and
		// after every entry.
		List<String> expected = new ArrayList<>(List.of(message("CONSOLE", "help_header"), "CONSOLE: "));
		for (String key : List.of("help_redeem", "help_code_reset", "help_listcodes", "help_addreward", "help_createcode",
				"help_deletecode", "help_createrandomcode", "help_myredeemreload", "help_setuses", "help_checkcodes")) {
			expected.add(message("CONSOLE", key));
			expected.add("CONSOLE: ");
		}
		assertEquals(expected, run("myredeem help"));
	}

	@Test
	void staffCommandsAreRefusedWithoutStaffPermission() throws Exception {
		run("myredeem createcode abc 2 give %player% diamond", "op Steve", "Steve: redeem abc");
		// Contents are captured before Alex's attempts and compared after, so a refused command
		// must not rewrite either file.
		String config = Files.readString(data("config.yml").toPath());
		String stats = Files.readString(data("playerstats.yml").toPath());
		// Alex is never made an op, so every staff subcommand, help and listcodes included, gets
		// only no_permission.
		assertEquals(Collections.nCopies(10, message("Alex", "no_permission")),
				run("Alex: myredeem createcode x 1 say a b", "Alex: myredeem createrandomcode 1 say a",
						"Alex: myredeem deletecode abc", "Alex: myredeem listcodes", "Alex: myredeem setuses abc 9",
						"Alex: myredeem addreward abc say b", "Alex: myredeem reset Steve abc",
						"Alex: myredeem checkcodes Steve", "Alex: myredeem reload", "Alex: myredeem help"));
		assertEquals(config, Files.readString(data("config.yml").toPath()));
		assertEquals(stats, Files.readString(data("playerstats.yml").toPath()));
	}
}
