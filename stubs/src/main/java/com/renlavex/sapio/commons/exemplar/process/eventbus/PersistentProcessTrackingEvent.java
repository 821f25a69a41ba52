/*
 * Stand-in for the maker's exemplar library (not the real one): marks a listener class of the
 * plugin jar that the process-tracking event bus creates and tells of its events.
 */
package com.renlavex.sapio.commons.exemplar.process.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentProcessTrackingEvent {
}
