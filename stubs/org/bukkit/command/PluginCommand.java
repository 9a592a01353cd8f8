// Stand-in for the Bukkit API, which no registry here serves: only what MyRedeem calls, and what
// the stand-in server runs a command through.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public class PluginCommand extends Command {

	private final String usage;
	private final CommandExecutor executor;
	private TabCompleter completer;

	public PluginCommand(String name, String usage, CommandExecutor executor) {
		super(name);
		this.usage = usage == null ? "" : usage;
		this.executor = executor;
	}

	public void setTabCompleter(TabCompleter completer) {
		this.completer = completer;
	}

	/** Runs the executor; when it returns false, the sender gets the usage from plugin.yml. */
	public boolean execute(CommandSender sender, String label, String[] args) {
		// Bukkit's also checks the command's permission first and sends the usage split at
		// newlines, one message per line.
		if (!executor.onCommand(sender, this, label, args) && !usage.isEmpty()) {
			sender.sendMessage(usage.replace("<command>", label));
		}
		return true;
	}

	public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
		return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, this, alias, args);
	}
}
