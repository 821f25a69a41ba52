package com.renlavex.plugin.batch;

import java.util.Map;

public class BatchUtil {
    /**
     * Maps a data type and its field values to a container type name; for any other type the name
     * itself is returned.
     */
    public static String getContainerType(String dataTypeName, Map<String,Object> dataFieldValues) {
        String containerType = "Tube";
        
        if (dataTypeName.equals("Plate")) {
            containerType = "Plate";
        } else if (dataTypeName.equals("PlateWell")) {
            containerType = "Plate Well";
        } else if (dataTypeName.equals("Sample")) {
            // Sample is special. Default ("Tube") unless marked otherwise
            // Null ContainerType means sample is Tube
            if (dataFieldValues.containsKey("ContainerType") && dataFieldValues.get("ContainerType") != null) {
                containerType = (String) dataFieldValues.get("ContainerType");
            } else {
                containerType = "Tube";
            }
        } else {
            // Other types use their data type name as the container type
            containerType = dataTypeName;
        }
        
        return containerType;
    }
}
