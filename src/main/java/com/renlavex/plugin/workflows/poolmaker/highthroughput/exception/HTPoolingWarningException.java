package com.renlavex.plugin.workflows.poolmaker.highthroughput.exception;

/**
 * Exception thrown to tell the user there's an unexpected problem with pooling configuration
 */
public class HTPoolingWarningException extends Exception {

	/**
	 * Create a warning
	 *
	 * @param msg
	 *     the message
	 */
	public HTPoolingWarningException(String msg) {
		super(msg);
	}

}
