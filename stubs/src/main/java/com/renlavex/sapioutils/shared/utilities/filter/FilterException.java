/* Stand-in for the maker's plugin utilities (not the real library): an error in a record filter. */
package com.renlavex.sapioutils.shared.utilities.filter;

public class FilterException extends Exception {
}
