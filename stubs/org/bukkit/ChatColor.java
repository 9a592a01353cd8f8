// Stand-in for the Bukkit API, which no registry here serves: only what MyRedeem calls.
package org.bukkit;

/**
 * A plain class here; Bukkit's ChatColor is an enum of colours.
 */
public final class ChatColor {

	private static final String CODES = "0123456789abcdefklmnorx";

	private ChatColor() {
	}

	/** Turns each alternate colour code, such as "&a", into the server's own, "§a". */
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		char[] chars = textToTranslate.toCharArray();
		for (int i = 0; i < chars.length - 1; i++) {
			if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
				chars[i] = '\u00A7';
				chars[i + 1] = Character.toLowerCase(chars[i + 1]);
			}
		}
		return new String(chars);
	}
}
