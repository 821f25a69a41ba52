package com.renlavex.plugin;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.tags.selectionlist.AllDataTypesListTag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Returns selection list of all data type names or display names. Configure via
 * data type/field tag to display in a list.
 *
 * @see AllDataTypesListTag
 */
public class AllDataTypesSelectionList extends DefaultGenericPlugin {

    /**
     * The successful match from shouldRun is kept here because run reads its first capture group
     * to choose between system names and display names.
     */
    Matcher matcher = null;

    /**
     * Constructor
     */
    public AllDataTypesSelectionList () {
        setSelectionDataField(true);
    }

    @Override
    public boolean shouldRun() throws Exception {
        Pattern dataTypeTag = AllDataTypesListTag.ALL_DATA_TYPES_LIST_TAG.getRegex();

        DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);

        // Bail if there is no data type.
        if (dataTypeName == null) {
            return false;
        }

        // We first get the data type defs so we don't have to retrieve them multiple
        // times. Since there are two cases when dataFieldName is the name of datafield
        // and when dataFieldName is the path name of the datafield, we need to first
        // determine which case we have.
        DataFieldDefinitions dataFieldDefinitions = dataFieldDefManager.getDataFieldDefinitions(dataTypeName);

        List<DataFieldDefinition> dataFieldDefs = null;

        String tag = null;
        if (dataFieldDefinitions == null) {
            // dataFieldName is path name of field.
            String[] dataFieldNameParts = dataFieldName.split(":");
            // A path name must have exactly three colon-separated parts; the first names the data
            // type and the third names the field.
            if (dataFieldNameParts.length != 3) {
                return false;
            }

            dataFieldDefinitions = dataFieldDefManager.getDataFieldDefinitions(dataFieldNameParts[0]);
            if (dataFieldDefinitions == null) {
                return false;
            }

            // This dereferences the field lookup without a null check, so a path whose third part
            // names no field on that type throws instead of returning false.
            tag = dataFieldDefinitions.get(dataFieldNameParts[2]).tag;
        } else {
            // Expecting actual dataFieldName here.
            dataFieldDefs = dataFieldDefinitions.getDataFieldDefinitionList();

            DataFieldDefinition dfd = dataFieldDefinitions.get(dataFieldName);
            if (dfd == null) {
                return false;
            }

            tag = dfd.tag;

        }

        if (StringUtils.isNotBlank(tag)) {
            // The tag has to match the whole pattern, not just contain it, before the plugin runs.
            matcher = dataTypeTag.matcher(tag);
            if (matcher.matches()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public PluginResult run() throws Exception {
        DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);

        // Extract option to use from field tag
        if (matcher.group(1).equals("SYSTEM")) {
            // Add system names to selection list
            List<String> dataTypes = dataTypeManager.getDataTypeNameList();
            List<Object> selectionList = new ArrayList<>(dataTypes);
            return new PluginResult(true, selectionList);

        } else if (matcher.group(1).equals("DISPLAY")) {
            // Add display names to selection list
            List<DataTypeDefinition> dataTypes = dataTypeManager.getDataTypeDefinitionList();
            List<Object> selectionList = new ArrayList<>();
            for (DataTypeDefinition dataType : dataTypes) {
                selectionList.add(dataType.getDisplayName());
            }
            return new PluginResult(true, selectionList);
        }

        // An option other than SYSTEM or DISPLAY yields an unsuccessful result with no list.
        return new PluginResult(false);
    }

}
