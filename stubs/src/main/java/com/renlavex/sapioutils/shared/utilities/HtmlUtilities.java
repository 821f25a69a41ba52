/* Stand-in for the maker's plugin utilities (not the real library): turns HTML into plain text. */
package com.renlavex.sapioutils.shared.utilities;

import org.jsoup.Jsoup;

public class HtmlUtilities {

	private HtmlUtilities() {
	}

	/** The text the HTML shows, without its markup; null stays null. */
	public static String convertHtmlToSimpleString(String html) {
		return html == null ? null : Jsoup.parse(html).text();
	}
}
