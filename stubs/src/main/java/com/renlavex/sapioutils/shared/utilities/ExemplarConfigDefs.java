/* Stand-in for the maker's plugin utilities (not the real library): the exemplar configuration definitions a class may take on; the project's files read none of them. */
package com.renlavex.sapioutils.shared.utilities;

public interface ExemplarConfigDefs {
}
