/* Stand-in for the maker's exemplar library (not the real one): names the data type a record model wrapper class stands for. */
package com.renlavex.sapio.commons.exemplar.recordmodel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExemplarDataTypeModel {
	String dataTypeName();
}
