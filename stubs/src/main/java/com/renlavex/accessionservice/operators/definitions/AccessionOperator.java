/* Stand-in for the maker's accession service (not the real one): how an accessor makes an ID from the next number. */
package com.renlavex.accessionservice.operators.definitions;

public interface AccessionOperator {

	String getPrefix();

	String getSuffix();

	/** The digit count the number is padded to; null for none. */
	Integer getNumberOfDigits();
}
