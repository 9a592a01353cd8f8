// Stand-in for the Bukkit server, which can't be had here: it does the host's part for the plugin
// and no more. It reads plugin.yml from the classpath, registers the plugin's commands and
// permissions, creates its main class with plugins/<name>/ as data folder, enables it, and then
// runs the lines it is given (see handle).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface; this class also loads plugin.yml, enables the plugin and runs
 * typed lines.
 */
public class Server {

	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final ConsoleCommandSender console = new ConsoleCommandSender();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();

	/** Starts the plugin under ./plugins and runs the lines of standard input until it ends. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8),
				new File("plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			server.handle(line);
		}
	}

	@SuppressWarnings("unchecked")
	public Server(PrintStream out, File pluginsFolder) throws ReflectiveOperationException {
		this.out = out;
		Bukkit.setServer(this);
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor()
				.newInstance();
		plugin.init(new File(pluginsFolder, (String) description.get("name")));
		((Map<String, Map<String, Object>>) description.get("commands")).forEach((name, properties) -> commands
				.put(name.toLowerCase(), new PluginCommand(name, (String) properties.get("usage"), plugin)));
		((Map<String, Map<String, Object>>) description.get("permissions")).forEach((name, properties) -> pluginManager
				.addPermission(new Permission(name, String.valueOf(properties.get("default")))));
		// Called directly, without PluginManager.enablePlugin, which in Bukkit also marks the
		// plugin enabled.
		plugin.onEnable();
	}

	/**
	 * Runs one typed line: "myredeem listcodes" (a leading "/" is allowed) as the console, "Steve:
	 * redeem abc" as the player Steve, made the first time he is named, and "op Steve" makes him an
	 * op. A line ending in a Tab prints the completions for what stands before it.
	 */
	public void handle(String line) {
		CommandSender sender = console;
		String[] words = line.split(" ", 2);
		if (words.length == 2 && words[0].endsWith(":")) {
			sender = player(words[0].substring(0, words[0].length() - 1));
			line = words[1];
		} else if (words.length == 2 && words[0].equals("op")) {
			player(words[1].trim()).setOp(true);
			out.println("Made " + words[1].trim() + " a server operator");
			return;
		}
		line = line.startsWith("/") ? line.substring(1) : line;
		if (line.endsWith("\t")) {
			String[] typed = line.substring(0, line.length() - 1).split(" ", -1);
			PluginCommand command = getPluginCommand(typed[0]);
			out.println(command == null ? List.of()
					: command.tabComplete(sender, typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
		} else if (!line.isBlank()) {
			if (getPluginCommand(line.trim().split("\\s+")[0]) == null) {
				out.println("Unknown command: " + line);
			} else {
				dispatchCommand(sender, line);
			}
		}
	}

	private Player player(String name) {
		return players.computeIfAbsent(name, Player::new);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public PluginCommand getPluginCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	/** Runs a plugin command; the stand-in has no game, so any other command is only printed. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		PluginCommand command = getPluginCommand(words[0]);
		if (command == null) {
			// Returns true even so; Bukkit's dispatchCommand returns false for a command it does
			// not know.
			out.println(sender.getName() + " ran: " + commandLine);
			return true;
		}
		return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/** Prints a line of the server's output, such as a message to a sender. */
	public void print(String text) {
		out.println(text);
	}
}
