// Stand-in for the Bukkit API, which no registry here serves: the server console, which holds
// every permission.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {

	@Override
	public String getName() {
		return "CONSOLE";
	}

	@Override
	public boolean hasPermission(String name) {
		// True even for permissions whose default is false, which Bukkit's console does not hold.
		return true;
	}
}
