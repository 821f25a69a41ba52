/*
 * Declares a reprocessing option tag that inherits all its behaviour unchanged.
 */
package com.renlavex.tags.processtracking;

public class HandleReprocessingOptionTag extends HandleReprocessingTag {


}
