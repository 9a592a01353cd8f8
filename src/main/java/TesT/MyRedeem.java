/*
 * A Bukkit plugin that manages redeemable codes: each code lives in config.yml under
 * "codes.<code>" with a uses count, a permission node and a list of console commands, and each
 * redemption is recorded in playerstats.yml under "usedCodes.<player>.<code>". onCommand turns
 * either "/myredeem <sub> ..." or a bare command label into a subcommand name and hands the
 * remaining arguments to one handler. All handlers share the three FileConfiguration fields, so
 * onEnable must load them before any command runs. Player text comes from messages.yml keys with
 * '&' colour codes. Staff handlers edit the code definitions and save them, while redeem checks
 * permission, uses and prior redemption, then runs the rewards.
 */
package TesT;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class MyRedeem extends JavaPlugin {

	/**
	 * Live view of config.yml; it must be replaced after reloadConfig() because that call swaps in
	 * a new object.
	 */
	private FileConfiguration config;
	private FileConfiguration messages;
	/**
	 * Redemption records; each write to it is followed by an explicit save to playerstats.yml,
	 * because JavaPlugin only saves config.yml.
	 */
	private FileConfiguration playerstats;

	/**
	 * 26 lowercase letters, 10 digits, 26 uppercase letters and 5 symbols, 67 characters in all;
	 * it holds no '.', so a generated code never splits the "codes.<code>" path.
	 */
	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ@$%!?";

	public void onEnable() {
		// Tab completion for /myredeem is served by this plugin's own onTabComplete below.
		getCommand("myredeem").setTabCompleter(this);

		saveDefaultConfig();
		config = getConfig();

		// With replace set to false, the bundled file is copied only when none exists yet, so an
		// edited messages.yml is kept.
		saveResource("messages.yml", false);
		messages = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml"));

		saveResource("playerstats.yml", false);
		playerstats = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "playerstats.yml"));

    }

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		// Only the first argument is completed; later arguments get an empty list.
		if (command.getName().equalsIgnoreCase("myredeem") && args.length == 1) {
			List<String> subCommands = Arrays.asList(
					"redeem", "reload", "createcode", "deletecode", "listcodes", "setuses", "help", "addreward", "reset", "createrandomcode", "checkcodes");
			List<String> completions = new ArrayList<>();
			for (String subCommand : subCommands) {
				// Prefix match against the lowercased input, e.g. "cr" yields createcode and
				// createrandomcode.
				if (subCommand.startsWith(args[0].toLowerCase())) {
					completions.add(subCommand);
				}
			}
			return completions;
		}
		return Collections.emptyList();
	}
    
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		String commandName = command.getName().toLowerCase();
		if (commandName.equals("myredeem")) {
			// Returning false here also makes Bukkit print the command's registered usage after
			// the plugin's own message.
			if (args.length == 0) {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("myredeem_usage")));
				return false;
			}
			// The subcommand is moved out of args so every handler sees its own arguments from
			// index 0, e.g. "/myredeem redeem ABC" gives "redeem" with args ["ABC"].
			commandName = args[0].toLowerCase();
			args = Arrays.copyOfRange(args, 1, args.length);
		} else {
			// Any other command routed to this plugin is dispatched by the label typed, so it must
			// match one of the cases below.
			commandName = label.toLowerCase();
		}
		// Every handler returns true after sending its own message, so Bukkit never adds the
		// generic usage text; only unknown names return false.
		switch (commandName) {
			case "addreward":
				return handleAddRewardCommand(sender, args);
			case "createcode":
				return handleCreateCodeCommand(sender, args);
			case "redeem":
				return handleRedeemCommand(sender, args);
			case "reset":
				return handleResetCommand(sender, args);
			case "checkcodes":
				return handleCheckCodesCommand(sender, args);
			case "reload":
				return handleReloadCommand(sender);
			case "listcodes":
				return handleListCodesCommand(sender);
			case "help":
				return handleHelpCommand(sender);
			case "deletecode":
				return handleDeleteCodeCommand(sender, args);
			case "createrandomcode":
				return handleCreateRandomCodeCommand(sender, args);
			case "setuses":
				return handleSetUsesCommand(sender, args);
			default:
				return false;
		}
	}

	// LISTECODES------------------------------------------------------------------
	private boolean handleListCodesCommand(CommandSender sender) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		// Keys are read without descending, so only code names are listed, not their uses,
		// permission or commands entries.
		Set<String> codes = this.config.getConfigurationSection("codes").getKeys(false);
		if (codes.isEmpty()) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_codes")));
			return true;
		}
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("codes_header")));
		for (String code : codes) {
			sender.sendMessage("- " + code);
		}
		return true;
	}
	
	// CHECKCODES------------------------------------------------------------------
	private boolean handleCheckCodesCommand(CommandSender sender, String[] args) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		if (args.length < 1) {
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("checkcodes_usage")));
			return true;
		}
		String playerName = args[0];
		ConfigurationSection playerSection = this.playerstats
				.getConfigurationSection("usedCodes." + playerName);
		// The section is null for a player with no record, and empty when resets have removed
		// every entry.
		if (playerSection == null || playerSection.getKeys(false).isEmpty()) {
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_codes_redeemed")));
			return true;
		}
		sender.sendMessage(
				ChatColor.translateAlternateColorCodes('&', this.messages.getString("redeemed_codes_list")));
		for (String code : playerSection.getKeys(false)) {
			sender.sendMessage("- " + code);
		}
		return true;
	}
	
	// DELETECODE------------------------------------------------------------------
	private boolean handleDeleteCodeCommand(CommandSender sender, String[] args) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		if (args.length < 1) {
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("deletecode_usage")));
			return true;
		}
		if (!this.config.isSet("codes." + args[0])) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("invalid_code")));
			return true;
		}
		// Setting null removes the whole code section; redemption records in playerstats are not
		// touched, so checkcodes can still list the deleted code.
		this.config.set("codes." + args[0], null);
		saveConfig();
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("code_deleted")));
		return true;
	}

	// CREATECODE------------------------------------------------------------------
	private boolean handleCreateCodeCommand(CommandSender sender, String[] args) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		// Needs the code, the uses value and at least two reward words, e.g. "createcode VIP 5
		// give %player%".
		if (args.length < 4) {
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("createcode_usage")));
			return true;
		}
		String code = args[0];
		if (this.config.isSet("codes." + code)) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("code_exists")));
			return true;
		}
		try {
			// Parsing before any other write means a bad number leaves the config unchanged; any
			// int is stored, with -1 meaning unlimited and 0 or other negatives making the code
			// expired on redeem.
			int usage = Integer.parseInt(args[1]);
			this.config.set("codes." + code + ".uses", usage);
		} catch (Exception exception) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("uses_invalid")));
			return true;
		}
		List<String> reward = new ArrayList<>();
		// All remaining words become one command string, stored as the only element of the
		// commands list.
		reward.add(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
		String codePermission = "myredeem.code." + code;
		// A Permission built from just a name uses Bukkit's default of granting it to operators,
		// so others need it assigned before they can redeem.
		Bukkit.getServer().getPluginManager().addPermission(new Permission(codePermission));
		this.config.set("codes." + code + ".permission", codePermission);
		this.config.set("codes." + code + ".commands", reward);
		saveConfig();
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("code_created")));
		return true;
	}

	// REDEEM------------------------------------------------------------------
	private boolean handleRedeemCommand(CommandSender sender, String[] args) {
		// Redemptions are recorded by player name, so senders that are not players are refused.
		if (!(sender instanceof Player)) {
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("only_players")));
			return true;
		}
		Player player = (Player) sender;
		if (!player.hasPermission("redeem.use")) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		if (args.length < 1) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("redeem_usage")));
			return true;
		}
		String code = args[0];
		// Null for an unknown code, which also covers codes removed by deletecode.
		ConfigurationSection codeSection = this.config.getConfigurationSection("codes." + code);
		if (codeSection == null) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("invalid_code")));
			return true;
		}
		String codePermission = codeSection.getString("permission");
		// A code without a permission entry skips both checks and is open to anyone holding
		// redeem.use.
		if (codePermission != null) {
			// A stored permission outside the myredeem.code. prefix is treated as an invalid code
			// rather than checked.
			if (!codePermission.startsWith("myredeem.code.")) {
				player.sendMessage(
						ChatColor.translateAlternateColorCodes('&', this.messages.getString("invalid_code")));
				return true;
			}
			if (!player.hasPermission(codePermission)) {
				player.sendMessage(
						ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
				return true;
			}
		}
		// Each player can redeem a given code once, until a reset removes the record.
		if (this.playerstats
				.isSet("usedCodes." + player.getName() + "." + code)) {
			player.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("already_redeemed")));
			return true;
		}
		// -1 means unlimited uses
		int uses = codeSection.getInt("uses");
		// e.g. uses 1 passes and is stored as 0, so the next player gets code_expired; uses -5 is
		// also expired, and only -1 skips the count.
		if (uses <= 0 && uses != -1) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("code_expired")));
			return true;
		}
		if (uses != -1) {
			// The decrement is saved before rewards run.
			codeSection.set("uses", uses - 1);
			saveConfig();
		}
		List<String> rewards = codeSection.getStringList("commands");
		String playerName = player.getName();
		for (String reward : rewards) {
			String formattedReward = reward.replace("%player%", playerName);
			// Rewards run as the console, so they are not limited by the player's own permissions;
			// "give %player% diamond" becomes "give Steve diamond" for a player named Steve.
			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formattedReward);
		}
		this.playerstats.set("usedCodes." + player.getName() + "." + code,
				true);
		saveConfig();
		// A failed save is only logged; the player still receives the success message and the
		// record stays in memory until a reload.
		try {
			this.playerstats.save(new File(getDataFolder(), "playerstats.yml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("redeem_success")));
		return true;
	}

	// ADDREWARD--------------------------------------------------
	private boolean handleAddRewardCommand(CommandSender sender, String[] args) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		if (args.length < 2) {
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("addreward_usage")));
			return true;
		}
		String code = args[0];
		if (!this.config.isSet("codes." + code)) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("invalid_code")));
			return true;
		}
		// A code with no commands entry yields an empty list, so the first reward simply starts
		// it.
		List<String> commands = this.config.getStringList("codes." + code + ".commands");
		// Unlike createcode, a single reward word is enough here.
		commands.add(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
		this.config.set("codes." + code + ".commands", commands);
		saveConfig();
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("reward_added")));
		return true;
	}

	// RESET--------------------------------------------------
	private boolean handleResetCommand(CommandSender sender, String[] args) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		if (args.length < 2) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("reset_usage")));
			return true;
		}
		String playerName = args[0];
		String code = args[1];
		// The code must still exist in config.yml, so records for deleted codes cannot be reset
		// here.
		if (!this.config.contains(String.format("codes.%s", code))) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("invalid_code")));
			return true;
		}
		String path = String.format("usedCodes.%s.%s", playerName, code);
		if (!this.playerstats.contains(path)) {
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("invalid_reset")));
			return true;
		}
		// Removing this one entry lets the player redeem the code again if it still has uses.
		this.playerstats.set(path, null);
		try {
			this.playerstats.save(new File(getDataFolder(), "playerstats.yml"));
		} catch (IOException e) {
			e.printStackTrace();
			// On a failed save the success message is withheld, though the entry is already gone
			// from memory.
			return true;
		}
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("code_reset")));
		return true;
	}

	// RELOAD---------------------------------------
	private boolean handleReloadCommand(CommandSender sender) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		try {
			reloadConfig();
			// reloadConfig() replaces the config object, so the field must be refreshed or
			// handlers would keep editing the old copy.
			this.config = getConfig();
			this.messages = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml"));
			// Every playerstats change is saved right after it is made, so reloading from disk
			// drops nothing that was written successfully.
			this.playerstats = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "playerstats.yml"));
			sender.sendMessage(
					ChatColor.translateAlternateColorCodes('&', this.messages.getString("reload_success")));
		} catch (Exception e) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("error_reload")));
		}
		return true;
	}

	// HELP------------------------------------------------------------------
	private boolean handleHelpCommand(CommandSender sender) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("help_header")));
		// Empty messages space out the header and each help entry.
		sender.sendMessage("");
		// Each of these keys is looked up in messages.yml in this order.
		String[] helpMessages = new String[] { "help_redeem", "help_code_reset", "help_listcodes",
				"help_addreward", "help_createcode", "help_deletecode", "help_createrandomcode",
				"help_myredeemreload", "help_setuses", "help_checkcodes" };
		for (String helpMessage : helpMessages) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString(helpMessage)));
			sender.sendMessage("");
		}
		return true;
	}

	// CREATERANDOMCODE----------------------------------------------------
	private boolean handleCreateRandomCodeCommand(CommandSender sender, String[] args) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		// Arguments are the uses value followed by at least one reward word, e.g.
		// "createrandomcode 10 give %player% diamond".
		if (args.length < 2) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("createrandomcode_usage")));
			return true;
		}
		String rewards = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
		String code;
		// Draws again until the name is not already a code, so an existing code is never
		// overwritten.
		do {
			code = generateRandomCode();
		} while (this.config.isSet("codes." + code));
		try {
			// Parsed after the name is chosen but before anything is written, so a bad number
			// leaves the config unchanged.
			int usage = Integer.parseInt(args[0]);
			this.config.set("codes." + code + ".uses", usage);
		} catch (Exception exception) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("uses_invalid")));
			return true;
		}
		List<String> reward = Collections.singletonList(rewards);
		String codePermission = "myredeem.code." + code;
		Bukkit.getServer().getPluginManager().addPermission(new Permission(codePermission));
		this.config.set("codes." + code + ".permission", codePermission);
		this.config.set("codes." + code + ".commands", reward);
		saveConfig();
		sender.sendMessage(
				ChatColor.translateAlternateColorCodes('&', String.format(this.messages.getString("random_code"), code)));
		return true;
	}

	private boolean handleSetUsesCommand(CommandSender sender, String[] args) {
		if (!sender.hasPermission("myredeem.staff")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("no_permission")));
			return true;
		}
		if (args.length < 2) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("setuses_usage")));
			return true;
		}
		String code = args[0];
		// Only existing codes can be changed; any int is accepted, so -1 makes a code unlimited
		// and 0 expires it.
		if (this.config.isSet("codes." + code)) {
			try {
				int usage = Integer.parseInt(args[1]);
				this.config.set("codes." + code + ".uses", usage);
				saveConfig();
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("uses_changed")));
			} catch (Exception exception) {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("uses_invalid")));
			}
		} else {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.messages.getString("invalid_code")));
		}
		return true;
	}

	private String generateRandomCode() {
		// Each of the 8 characters is drawn uniformly from ALPHABET, giving 67^8 possible codes.
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			int randomIndex = random.nextInt(ALPHABET.length());
			char c = ALPHABET.charAt(randomIndex);
			sb.append(c);
		}
		return sb.toString();
	}

}
