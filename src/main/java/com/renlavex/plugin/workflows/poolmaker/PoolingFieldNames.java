/*
 * Scans the field definitions of a pooling data type and records which field plays each pooling
 * role. A field's role comes from matching its tag against PoolMakerTag patterns or literal
 * markers, and plate and index fields can also be found by their exact names. setPoolingFieldNames
 * must run before the static getFieldName and getConstant lookups, because it builds the static
 * two-way maps they read; until then those maps are null. The maps, the cached display name and
 * the start-concentration operator and operand are static, so every instance shares them.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class PoolingFieldNames
{
    /**
     * Role constants stored in the two-way maps; only these four roles get map entries, and the
     * other roles are available only through the instance fields.
     */
    public static final String CONCENTRATION = "Concentration";
    public static final String VOLUME_TO_USE = "VolumeToUse";
    public static final String TARGET_MASS = "TargetMass";
    public static final String DESTINATION_WELL_LOCATION = "DestinationWellLocation";
    /**
     * Literal field names used to assign plate and index roles by name when a field's tag gives no
     * role.
     */
    private static final String INDEX_ID = "IndexId";
    private static final String INDEX_TAG = "IndexTag";
    private static final String PLATE_ID = "PlateId";

    /**
     * Maps field names to role constants and back; both maps are replaced with new ones on each
     * setPoolingFieldNames call.
     */
    private static Map<String, String> fieldNameToConstant;
    private static Map<String, String> constantToFieldName;
    /**
     * Loaded from the server only while null, so it keeps the display name of the first data type
     * passed in for as long as the class stays loaded.
     */
    private static String aliquotingDisplayName;

    /**
     * Each holds the name of the field found for that role, or null if no scanned field has
     * matched that role on this instance.
     */
    public String startConcField, startVolField, sourceVolToUseField, aliquotDestinationSampleId;
    public String dilutantVolToUseField, targetConcField, targetMassField, targetVolField;
    public String numReplicatesField, plateIdField, plateRecordIdField;
    public String wellPositionField, wellRowField, wellColumnField;
    public String newControlField, controlTypeField, skipSetupField, startMassField;
    public String sourceMassToUseField, destinationPoolField, enablePoolEditField;
    public String sourcePlateIdField, sourceWellPositionField, sourceWellRowField,
            sourceWellColumnField;
    public String destinationPlateIdField, destinationWellPositionField, destinationWellRowField,
            destinationWellColumnField;
    public String indexIdField, indexTagField;

    /**
     * Parsed from the start-concentration tag; because these are static, they hold the values from
     * whichever instance last matched that tag, and calls where no field matches leave them
     * unchanged.
     */
    public static Character startConcOperator;
    public static Double startConcOperand;

    /**
     * Initialize fields.
     */
    public void setPoolingFieldNames(String poolingDataType,
            List<String> fieldNames,
            DataMgmtServer dataMgmtServer,
            User user) throws RemoteException, ServerException
    {
        if (aliquotingDisplayName == null)
        {
            DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
            aliquotingDisplayName = dataTypeManager.getDisplayName(poolingDataType);
        }

        DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
        DataFieldDefinitions poolingDefs = dataFieldDefManager.getDataFieldDefinitions(poolingDataType);

        // A null or empty list means every field defined for the data type is scanned; otherwise
        // only the given names are looked up, in their list order.
        List<String> fieldNamesToScan = fieldNames == null || fieldNames.isEmpty() ? poolingDefs.getDataFieldNameList()
                : fieldNames;

        // New maps are built before scanning, so lookups never mix entries from two calls.
        fieldNameToConstant = new HashMap<String, String>();
        constantToFieldName = new HashMap<String, String>();
        // Only this field is cleared, because the null check below keeps the first
        // starting-concentration match; the other role fields keep values from an earlier call
        // unless a scanned field overwrites them.
        startConcField = null;

        for (String fieldName : fieldNamesToScan)
        {
            String tag = poolingDefs.get(fieldName).tag;

            // An untagged field can only fill the plate ID or index roles by exact name; any other
            // untagged field is skipped.
            if (StringUtils.isBlank(tag))
            {
                if (PLATE_ID.equals(fieldName))
                {
                    destinationPlateIdField = fieldName;
                }
                else if (INDEX_ID.equals(fieldName))
                {
                    // Stores the constant, which equals the field name since the equals check
                    // passed.
                    indexIdField = INDEX_ID;
                }
                else if (INDEX_TAG.equals(fieldName))
                {
                    indexTagField = INDEX_TAG;
                }
                continue;
            }

            // Look for tags, and if found, set and continue.
            Matcher matcher;
            // The else-if chain gives each field at most one role, tested from top to bottom.
            // Starting concentration and starting volume take the first matching field, while
            // every other role takes the last matching field in scan order.
            if (startConcField == null
                    && (matcher = PoolMakerTag.ALIQUOT_STARTING_CONCENTRATION.getRegex()
                            .matcher(tag)).matches())
            {
                startConcField = fieldName;
                fieldNameToConstant.put(startConcField, CONCENTRATION);
                constantToFieldName.put(CONCENTRATION, startConcField);

                // the starting concentration can have an operator and an operand
                startConcOperator = matcher.group(1) == null ? null : matcher.group(1)
                        .charAt(0);
                startConcOperand = matcher.group(2) == null ? null : Double.parseDouble(matcher.group(2));
            }
            else if (startVolField == null && PoolMakerTag.ALIQUOT_STARTING_VOLUME.matches(tag))
            {
                startVolField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_SOURCE_VOLUME_TO_USE.matches(tag))
            {
                sourceVolToUseField = fieldName;
                fieldNameToConstant.put(sourceVolToUseField, VOLUME_TO_USE);
                constantToFieldName.put(VOLUME_TO_USE, sourceVolToUseField);
            }
            else if (PoolMakerTag.ALIQUOT_DILUTANT_VOLUME_TO_USE.matches(tag))
            {
                dilutantVolToUseField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_TARGET_CONCENTRATION.matches(tag))
            {
                targetConcField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_TARGET_MASS.matches(tag))
            {
                targetMassField = fieldName;
                fieldNameToConstant.put(targetMassField, TARGET_MASS);
                constantToFieldName.put(TARGET_MASS, targetMassField);
            }
            else if (PoolMakerTag.ALIQUOT_TARGET_VOLUME.matches(tag))
            {
                targetVolField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_NUMBER_OF_REPLICATES.matches(tag))
            {
                numReplicatesField = fieldName;
            }
            else if (StringUtils.containsIgnoreCase(tag, "<!-- ALIQUOT PLATE ID -->"))
            {
                destinationPlateIdField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_EXISTING_PLATE_RECORD_ID.matches(tag))
            {
                plateRecordIdField = fieldName;
            }
            else if (StringUtils.containsIgnoreCase(tag, "<!-- ALIQUOT WELL POSITION -->"))
            {
                destinationWellPositionField = fieldName;
            }
            else if (StringUtils.containsIgnoreCase(tag, "<!-- ALIQUOT WELL ROW -->"))
            {
                destinationWellRowField = fieldName;
            }
            else if (StringUtils.containsIgnoreCase(tag, "<!-- ALIQUOT WELL COLUMN -->"))
            {
                destinationWellColumnField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_NEW_CONTROL.matches(tag))
            {
                newControlField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_CONTROL_TYPE.matches(tag))
            {
                controlTypeField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_SKIP_SETUP.matches(tag))
            {
                skipSetupField = fieldName;
            }
            else if ((matcher = PoolMakerTag.ALIQUOT_DESTINATION_SAMPLE_ID.getRegex()
                    .matcher(tag)).matches())
            {
                aliquotDestinationSampleId = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_STARTING_MASS.matches(tag))
            {
                startMassField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_SOURCE_MASS_TO_USE.matches(tag))
            {
                sourceMassToUseField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_DESTINATION_POOL.matches(tag))
            {
                destinationPoolField = fieldName;
                fieldNameToConstant.put(destinationPoolField, DESTINATION_WELL_LOCATION);
                constantToFieldName.put(DESTINATION_WELL_LOCATION, destinationPoolField);
            }
            else if (PoolMakerTag.ALIQUOT_ENABLE_POOL_EDIT.matches(tag))
            {
                enablePoolEditField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_SOURCE_WELL_ROW.matches(tag))
            {
                sourceWellRowField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_SOURCE_WELL_COLUMN.matches(tag))
            {
                sourceWellColumnField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_SOURCE_WELL_POSITION.matches(tag))
            {
                sourceWellPositionField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_SOURCE_PLATE_ID.matches(tag))
            {
                sourcePlateIdField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_DESTINATION_WELL_ROW.matches(tag))
            {
                destinationWellRowField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_DESTINATION_WELL_COLUMN.matches(tag))
            {
                destinationWellColumnField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_DESTINATION_WELL_POSITION.matches(tag))
            {
                destinationWellPositionField = fieldName;
            }
            else if (PoolMakerTag.ALIQUOT_DESTINATION_PLATE_ID.matches(tag))
            {
                destinationPlateIdField = fieldName;
            }
            else if (PLATE_ID.equals(fieldName))
            {
                destinationPlateIdField = fieldName;
            }
            else if (PoolMakerTag.INDEX_ID.matches(tag))
            {
                indexIdField = fieldName;
            }
            else if (PoolMakerTag.INDEX_TAG.matches(tag))
            {
                indexTagField = fieldName;
            }
            else if (INDEX_ID.equals(fieldName))
            {
                indexIdField = INDEX_ID;
            }
            else if (INDEX_TAG.equals(fieldName))
            {
                indexTagField = INDEX_TAG;
            }
        }
    }

    /**
     * Returns null for a constant with no mapped field, and throws NullPointerException if
     * setPoolingFieldNames has never been called.
     */
    public static String getFieldName(String constant)
    {
        return constantToFieldName.get(constant);
    }

    /**
     * Reverse of getFieldName, with the same null behaviour.
     */
    public static String getConstant(String fieldName)
    {
        return fieldNameToConstant.get(fieldName);
    }

}
