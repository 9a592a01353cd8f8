// Stand-in for the Bukkit API, which no registry here serves: only what MyRedeem calls, and the
// look-up that the stand-in server's permission checks make.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.permissions.Permission;

public class PluginManager {

	private final Map<String, Permission> permissions = new HashMap<>();

	public void addPermission(Permission permission) {
		// A name added twice replaces the first; Bukkit's throws instead.
		permissions.put(permission.getName().toLowerCase(), permission);
	}

	public Permission getPermission(String name) {
		return permissions.get(name.toLowerCase());
	}
}
