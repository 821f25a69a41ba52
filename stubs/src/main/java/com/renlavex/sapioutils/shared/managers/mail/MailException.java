/* Stand-in for the maker's plugin utilities (not the real one): mail that could not be sent. */
package com.renlavex.sapioutils.shared.managers.mail;

public class MailException extends Exception {
}
