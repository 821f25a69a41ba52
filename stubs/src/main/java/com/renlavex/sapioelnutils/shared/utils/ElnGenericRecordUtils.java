/* Stand-in for the maker's ELN utilities (not the real library): record helpers of ELN plugins; the project only declares one. */
package com.renlavex.sapioelnutils.shared.utils;

public class ElnGenericRecordUtils {
}
