/*
 * Holds one grid row as a map from field names to values, along with a row index, a data type
 * name, and fill and stroke color strings. Each typed getter passes the field name and the
 * record's own map to a static FieldMapParser helper, so conversion and missing-field handling are
 * decided there rather than here. The record keeps the very map it is given instead of a copy, so
 * setField and outside changes to that map are visible to each other.
 */
package com.renlavex.plugin.clientside.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VeloxGridRecord 
{
    /**
     * Row position; records built with the two-argument constructor hold -1 until setIndex is
     * called.
     */
    private int index;
    
    /**
     * A null map makes getFieldNameList and setField throw NullPointerException, since both call
     * the map directly.
     */
    private Map<String,Object> fieldMap;
    
    private String dataTypeName;
    
    private String fillColor;
    private String strokeColor;
    
    
    /**
     * Delegates with index -1.
     */
    public VeloxGridRecord(String dataTypeName,Map<String,Object> fieldMap)
    {        
        this(-1,dataTypeName,fieldMap);
    }//VeloxGridRecord
    
    public VeloxGridRecord(int index,String dataTypeName,Map<String,Object> fieldMap)
    {        
        setFieldMap(fieldMap);
        setIndex(index);
        setDataTypeName(dataTypeName);
    }//VeloxGridRecord
    
    public int getIndex(){return index;}
    public String getFillColor(){return fillColor;}
    public String getStrokeColor(){return strokeColor;}
        
    /**
     * The names are copied into a new list, so adding or removing entries in it leaves the map
     * unchanged; their order is the map's own iteration order.
     */
    public List<String> getFieldNameList()
    {
        return new ArrayList<String>(fieldMap.keySet());
    }//getFieldNameList
    
    public Map<String,Object> getFieldMap(){return fieldMap;}
    
    public String getStringValue(String fieldName)
    {
        return FieldMapParser.getStringValueFromMap(fieldName, fieldMap, null);
    }//getStringValue
    
    /**
     * Each one-argument getter passes false as the force flag to its two-argument form, and the
     * scalar getters pass null as the not-found value.
     */
    public Integer getIntegerValue(String fieldName)
    {
        return getIntegerValue(fieldName,false);
    }//getIntegerValue
    
    public Integer getIntegerValue(String fieldName,boolean forceIntegerValue)
    {
        return FieldMapParser.getIntegerValueFromMap(fieldName, fieldMap, null,forceIntegerValue);
    }//getIntegerValue
    
    public Double getDoubleValue(String fieldName)
    {
        return getDoubleValue(fieldName,false);
    }//getDoubleValue
    
    public Double getDoubleValue(String fieldName,boolean forceDoubleValue)
    {
        return FieldMapParser.getDoubleValueFromMap(fieldName, fieldMap, null,forceDoubleValue);
    }//getDoubleValue
    
    public Long getLongValue(String fieldName)
    {
        return getLongValue(fieldName,false);
    }//getLongValue
    
    
    public Long getLongValue(String fieldName,boolean forceLongValue)
    {
        return FieldMapParser.getLongValueFromMap(fieldName, fieldMap, null,forceLongValue);
    }//getLongValue
    
    public Short getShortValue(String fieldName)
    {
        return getShortValue(fieldName,false);
    }//getShortValue
    
    public Short getShortValue(String fieldName,boolean forceShortValue)
    {
        return FieldMapParser.getShortValueFromMap(fieldName, fieldMap, null,forceShortValue);
    }//getShortValue
    
    public Date getDateValue(String fieldName)
    {
        return getDateValue(fieldName,false);
    }//getDateValue
    
    public Date getDateValue(String fieldName,boolean forceLongValueForDate)
    {
        return FieldMapParser.getDateValueFromMap(fieldName, fieldMap, null,forceLongValueForDate);
    }//getDateValue
    
    public Boolean getBooleanValue(String fieldName)
    {
        return getBooleanValue(fieldName,false);
    }//getBooleanValue
    
    public Boolean getBooleanValue(String fieldName,boolean forceBooleanValue)
    {
        return FieldMapParser.getBooleanValueFromMap(fieldName, fieldMap, null,forceBooleanValue);
    }//getBooleanValue
    
    /**
     * The list and map getters pass no not-found value, so the result for a missing field is
     * whatever FieldMapParser returns.
     */
    public List<String> getDelimitedStringListValue(String fieldName,String delimiter,boolean sort)
    {
        return FieldMapParser.getDelimitedStringListValueFromMap(fieldName, fieldMap, delimiter, sort);
    }//getDelimitedStringListValue
    
    public List<String> getStringListValue(String fieldName,boolean sort)
    {
        return FieldMapParser.getStringListValueFromMap(fieldName,fieldMap,sort);
    }//getStringListValue
    
    public Map<String,Object> getMapValue(String fieldName)
    {
        return FieldMapParser.getMapValueFromMap(fieldName,fieldMap);
    }//getMapValue
    
    public List<Map<String,Object>> getMapListValue(String fieldName)
    {
        return FieldMapParser.getMapListValueFromMap(fieldName,fieldMap);
    }//getMapListValue
    
    /**
     * This is the only getter where the caller chooses what comes back for a missing field.
     */
    public Object getFieldValue(String fieldName,Object notFoundValue)
    {
        return FieldMapParser.getObjectFromMap(fieldName, fieldMap, notFoundValue);
    }//getFieldValue
    
    public String getDataTypeName(){return dataTypeName;}    
    
    public void setIndex(int newVal){index = newVal;}
    public void setFillColor(String newVal){fillColor = newVal;}
    public void setStrokeColor(String newVal){strokeColor = newVal;}
    public void setFieldMap(Map<String,Object> newVal){fieldMap = newVal;}
    /**
     * Writes into the map supplied at construction or by setFieldMap, overwriting any existing
     * value for the same name, so the caller holding that map sees the change.
     */
    public void setField(String fieldName,Object newVal){fieldMap.put(fieldName,newVal);}
    public void setDataTypeName(String newVal){dataTypeName = newVal;}
    
    
    
}//VeloxGridRecord
