/* Stand-in for the maker's plugin utilities (not the real library): marks a private constructor that the managers may still call. */
package com.renlavex.sapioutils.shared.managers.singleton;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.CONSTRUCTOR, ElementType.METHOD })
public @interface IgnoreAccessRestriction {
}
