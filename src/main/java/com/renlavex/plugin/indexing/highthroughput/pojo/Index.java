/*
 * Holds one index assignment's ID, tag and plate well location, which are set only in the
 * constructor and read through getters.
 */
package com.renlavex.plugin.indexing.highthroughput.pojo;

import com.renlavex.sapioutils.shared.highthroughput.HighThroughputWellLocation;

public class Index {

    private String indexId;
    private String indexTag;
    private HighThroughputWellLocation wellLocation;
    
    /**
     * This constructor is package-private, so IndexSet.buildIndexSets builds instances from its
     * query rows.
     */
    Index(String indexId, String indexTag, HighThroughputWellLocation wellLocation) {
        this.indexId = indexId;
        this.indexTag = indexTag;
        this.wellLocation = wellLocation;
    }

    public String getIndexId() {
        return indexId;
    }

    public String getIndexTag() {
        return indexTag;
    }

    public HighThroughputWellLocation getWellLocation() {
        return wellLocation;
    }
   
    
}
