/* Stand-in for the LIMS server API (not the real server): kinds of popup. */
package com.renlavex.api.util;

public enum PopupType {
	Info, Warning, Error
}
