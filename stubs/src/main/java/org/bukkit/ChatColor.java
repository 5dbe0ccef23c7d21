// Stand-in for Bukkit's ChatColor: the colour and format codes, written before a message as '\u00a7' and the code.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public enum ChatColor {
	BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
	DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
	MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

	private static final Map<Character, ChatColor> BY_CHAR = new HashMap<Character, ChatColor>();
	static {
		for (ChatColor color : values()) {
			BY_CHAR.put(color.code, color);
		}
	}

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	/** The colour whose code is the first character of code, or null. */
	public static ChatColor getByChar(String code) {
		return BY_CHAR.get(code.charAt(0));
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
