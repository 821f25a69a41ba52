/*
 * Supplies a selection list for a field whose tag matches the show-field-names tag pattern,
 * listing the field names of the data type captured from that tag. shouldRun looks up the current
 * field's definition on its own data type, matches its tag against the pattern and stores the
 * captured type name in tagDataTypeName. run then reads that stored name, so it relies on
 * shouldRun having matched first on the same instance. Only fields that are not system-defined,
 * are visible and whose name lacks "RelatedRecord" are offered.
 */
package com.renlavex.plugin;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.taskview.ShowFieldNamesFromDataTypeFieldTagTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Selection list of datafields on another datatype.
 *
 * The tagged datafield gets as selection values the visible, non-system field names
 * of the datatype named in its tag.
 */

public class SelectionListOfDataTypeFields extends DefaultGenericPlugin {

    /**
     * Set by shouldRun from the tag's first capture group and read by run; it stays null until a
     * tag matches.
     */
    private String tagDataTypeName = null;
    boolean pluginResult = true;

    /**
     *
     * Constructor
     *
     */
    public SelectionListOfDataTypeFields() {
        setSelectionDataField(true);
        setOrder(PluginOrder.MIDDLE.getOrder());

    }

    @Override
    protected boolean shouldRun() throws Throwable {
        // Both names are needed to look up the tagged field's definition, so without either there
        // is nothing to check.
        if (dataFieldName == null || dataTypeName == null) {
            return false;
        }

        DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);

        DataFieldDefinitions dataFieldDefs = dataFieldDefManager.getDataFieldDefinitions(dataTypeName);

        // A type with no field definitions can't hold the tagged field, so the plugin stays out.
        if (dataFieldDefs == null) {
            return false;
        }

        DataFieldDefinition thisFieldDef = dataFieldDefs.get(dataFieldName);

        // A field without a tag can't carry the directive, so it is skipped.
        if (thisFieldDef != null && thisFieldDef.tag != null) {
            String thisFieldTag = thisFieldDef.tag;

            Matcher matcher = ShowFieldNamesFromDataTypeFieldTagTag.SHOW_FIELD_NAMES_FROM_DATA_TYPE_FIELD_TAG
                    .getRegex()
                    .matcher(thisFieldTag);

            // matches() requires the whole tag to fit the pattern, not just contain it, and
            // group(1) is only read after a successful match.
            boolean isCorrectField = matcher.matches();

            if (isCorrectField) {
                tagDataTypeName = matcher.group(1);
            }

            return isCorrectField;

        } else {
            return false;
        }

    }

    @Override
    protected PluginResult run() throws Throwable {

        DataFieldDefinitionManager defManager = dataMgmtServer.getDataFieldDefManager(user);

        DataFieldDefinitions defs = defManager.getDataFieldDefinitions(tagDataTypeName);

        // When the named type has no definitions, a plain successful result with no field names is
        // returned.
        if (defs == null) {
            return new PluginResult(true);
        }

        // The loop iterates over a copy of the definition list.
        List<DataFieldDefinition> defsList = new ArrayList<>(defs.getDataFieldDefinitionList());
        Iterator<DataFieldDefinition> defsItr = defsList.iterator();

        ArrayList<Object> fieldNames = new ArrayList<>();

        while (defsItr.hasNext()) {
            DataFieldDefinition def = defsItr.next();

            // A visible, user-defined field named "SampleRelatedRecord" is still dropped by the
            // substring check, as is any hidden or system-defined field.
            if (!def.isSystemDefined() && def.visible && !def.dataFieldName.contains("RelatedRecord")) {
                fieldNames.add(def.dataFieldName);

            }
        }

        // Names come back in the order of the definition list.
        return new PluginResult(fieldNames);

    }

}
