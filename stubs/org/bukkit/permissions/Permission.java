// Stand-in for the Bukkit API, which no registry here serves: only what MyRedeem calls, and the
// default (true, false, op or not op) that the stand-in server checks.
package org.bukkit.permissions;

public class Permission {

	private final String name;
	private final String defaultValue;

	/** A permission that only ops hold by default. */
	public Permission(String name) {
		this(name, "op");
	}

	public Permission(String name, String defaultValue) {
		this.name = name;
		// Stripping '!' makes "!op" mean op here; Bukkit reads it as not op.
		this.defaultValue = defaultValue.toLowerCase().replaceAll("[^a-z]", "");
	}

	public String getName() {
		return name;
	}

	public boolean isDefaultFor(boolean op) {
		switch (defaultValue) {
			case "true":
				return true;
			case "false":
				return false;
			case "notop":
				return !op;
			default:
				return op;
		}
	}
}
