/*
 * Loads the index assignments for the named index sets with one record query over
 * IndexAssignmentBatch and IndexAssignment. Each result row is grouped into an IndexSet keyed by
 * set name, and within each set its indexes are keyed by well location. Lombok's @Data supplies
 * the accessors, and buildIndexSets fills each set's map field directly.
 */
package com.renlavex.plugin.indexing.highthroughput.pojo;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.report.datarecordquery.DataRecordQuery;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputWellLocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class IndexSet {

    private String indexSetName;
    /**
     * Holds one Index per well, so a later row for the same well replaces the earlier one. The
     * capacity of 96 only presizes the map and does not limit it.
     */
    private Map<HighThroughputWellLocation, Index> indexesByWellLocation = new HashMap<>(96);

    public static Map<String, IndexSet> buildIndexSets(Collection<String> indexSetNames, ExemplarContext exemplarContext) throws Exception {
        @SuppressWarnings("unchecked")
        Collection<Map<String, Object>> indexQueryResults = DataRecordQuery
                .select(new String[]{"IndexSetName", "IndexId", "IndexTag", "RowPosition", "ColPosition"})
                .from(new String[]{"IndexAssignmentBatch", "IndexAssignment"})
                .where("IndexSetName")
                .equalsTo(indexSetNames).run(exemplarContext);

        Map<String, IndexSet> indexSetsByName = new HashMap<>(indexSetNames.size());

        for (Map<String, Object> resultRow : indexQueryResults) {
            String indexSetName = (String) resultRow.get("IndexSetName");
            String indexId = (String) resultRow.get("IndexId");
            String indexTag = (String) resultRow.get("IndexTag");
            String rowPosition = (String) resultRow.get("RowPosition");
            String colPosition = (String) resultRow.get("ColPosition");
            
            // A row missing its row or column position aborts the whole build, because every index
            // has to be keyed by a well.
            if (StringUtils.isAnyBlank(rowPosition, colPosition)) {
                throw new UnsupportedOperationException("Index assignment for set name " + indexSetName + " with index ID " + indexId + " does not have a well location defined!");
            }
            
            HighThroughputWellLocation wellLocation = HighThroughputWellLocation.from(rowPosition, colPosition);
            Index index = new Index(indexId, indexTag, wellLocation);

            // A set is created on the first row that carries its name. A requested name with no
            // matching rows is therefore absent from the result, not present and empty.
            if (!indexSetsByName.containsKey(indexSetName)) {
                IndexSet newIndexSet = new IndexSet();
                newIndexSet.setIndexSetName(indexSetName);
                indexSetsByName.put(indexSetName, newIndexSet);
            }

            IndexSet indexSet = indexSetsByName.get(indexSetName);
            indexSet.indexesByWellLocation.put(wellLocation, index);
        }

        return indexSetsByName;
    }
}
