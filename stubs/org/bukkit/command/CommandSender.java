// Stand-in for the Bukkit API, which no registry here serves: only what MyRedeem calls.
package org.bukkit.command;

import org.bukkit.Bukkit;

public interface CommandSender {

	String getName();

	boolean hasPermission(String name);

	/** The stand-in server prints each message with the sender's name before it. */
	default void sendMessage(String message) {
		Bukkit.getServer().print(getName() + ": " + message);
	}
}
