/* Stand-in for the maker's plugin utilities (not the real library): a data type the server does not have. */
package com.renlavex.sapioutils.shared.exceptions;

public class NoSuchDataTypeException extends Exception {
}
