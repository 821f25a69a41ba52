/* Stand-in for the maker's plugin utilities (not the real library): the colours the reports use. */
package com.renlavex.sapioutils.shared.enums;

import java.awt.Color;

public enum SapioColors {
	MENU_BLUE(new Color(0x2E, 0x5C, 0x8A)), DARK_GREY(new Color(0x55, 0x55, 0x55)), LIGHT_GREY(new Color(0xDD, 0xDD, 0xDD));

	private final Color color;

	SapioColors(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	/** n colours for n items, taking the colours above in turn, lighter on each round. */
	public static java.util.List<Color> getSapioColorScheme(int n) {
		java.util.List<Color> colors = new java.util.ArrayList<>();
		SapioColors[] all = values();
		for (int i = 0; i < n; i++) {
			Color c = all[i % all.length].getColor();
			for (int round = 0; round < i / all.length; round++) {
				c = c.brighter();
			}
			colors.add(c);
		}
		return colors;
	}
}
