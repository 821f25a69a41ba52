/* Stand-in for the LIMS server API (not the real server): the remote handle of the client; the stand-in's calls take it and need nothing of it. */
package com.renlavex.api.util;

public interface ClientCallbackRMI {
}
