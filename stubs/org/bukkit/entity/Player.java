// Stand-in for the Bukkit API, which no registry here serves: a player, who holds a permission
// as its registered default decides; a permission that is not registered is for ops.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

public class Player implements CommandSender {

	private final String name;
	private boolean op;

	public Player(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	@Override
	public boolean hasPermission(String name) {
		Permission permission = Bukkit.getServer().getPluginManager().getPermission(name);
		// Ignores attachments and child permissions, which Bukkit's check also weighs.
		return permission == null ? op : permission.isDefaultFor(op);
	}
}
