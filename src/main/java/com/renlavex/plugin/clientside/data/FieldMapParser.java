package com.renlavex.plugin.clientside.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class that provides ability to parse out all possible objects from the field map fields
 */
public class FieldMapParser {
	/**
	 * Gets String value from field name, no default value
	 * @param fieldName field name
	 * @param fieldMap field map
	 * @return String value from field name, no default value
	 */
	public static String getStringValueFromMap(String fieldName, Map<String,Object> fieldMap) {
		// Delegates with a null default, so a missing field, a null value or the literal text
		// "null" all come back as null.
		return getStringValueFromMap(fieldName,fieldMap,null);
	}
	
	/**
	 * gets String value from field name
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @return  String value from field name
	 */
	public static String getStringValueFromMap(String fieldName, Map<String,Object> fieldMap, String notFoundValue) {
		// The default is returned untouched, so it is never trimmed even when it has surrounding
		// spaces.
		String value = notFoundValue;
		Object valueObj = fieldMap.get(fieldName);
		// Any object is accepted here, not only strings: a Long 42 comes back as "42" and a
		// Boolean as "true".
		if (valueObj !=null) value = String.valueOf(valueObj).trim();
		
		// A stored value whose text is "null" (also " null " once trimmed) is treated like a
		// missing field and replaced by the default.
		if (value!=null && value.trim().equals("null")) {
			value = notFoundValue;
		}
		
		return value;
	}
	
	/**
	 * gets Long value from field name with default set to null
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @return  Long value from field name
	 */
	public static Long getLongValueFromMap(String fieldName, Map<String,Object> fieldMap) {
		// Strict mode: the stored value must already be a Long, so an Integer 5 fails with
		// ClassCastException instead of widening.
		return getLongValueFromMap(fieldName,fieldMap,null,false);
	}

	/**
	 * gets Long value from field name
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @return  Long value from field name
	 */
	public static Long getLongValueFromMap(String fieldName, Map<String,Object> fieldMap, Long notFoundValue) {
        return getLongValueFromMap(fieldName,fieldMap,notFoundValue,false);		
	}

	
	/**
	 * gets Long value from field name, if the forceLongValue in true, the value will be converted
	 * to Long even if it hasn't been long originally
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @param forceLongValue if true, the value is parsed from its string form
	 * @return  Long value from field name
	 */
	public static Long getLongValueFromMap(String fieldName, Map<String, Object> fieldMap, Long notFoundValue, boolean forceLongValue) {
        // A missing key and a key mapped to null both leave the default in place.
        Long value = notFoundValue;
		
		Object valueObj = fieldMap.get(fieldName);
		
		if (valueObj !=null) {
			if (forceLongValue) {
				// Parses the text form, so a String "12" or an Integer 12 both give 12L; "12.0",
				// "" or a blank string throw NumberFormatException, and no trimming is done first.
				value = Long.parseLong(String.valueOf(valueObj));
			} else {
				// Without forcing, the cast needs an exact Long; other number types throw
				// ClassCastException.
				value = (Long)valueObj;
			}
		}
		return value;
	}

	/**
	 * gets Integer value from field name with default set to null
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @return  Integer value from field name
	 */
	public static Integer getIntegerValueFromMap(String fieldName, Map<String,Object> fieldMap) {
		return getIntegerValueFromMap(fieldName,fieldMap,null,false);
	}

	/**
	 * gets Integer value from field name
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @return  Integer value from field name
	 */
	public static Integer getIntegerValueFromMap(String fieldName, Map<String,Object>fieldMap, Integer notFoundValue) {
        return getIntegerValueFromMap(fieldName,fieldMap,notFoundValue,false);		
	}

	/**
	 * gets Integer value from field name
	 * 
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @param forceIntegerValue  - if the value comes as String but in the number format
	 * @return  Integer value from field name
	 */
    public static Integer getIntegerValueFromMap(String fieldName, Map<String, Object> fieldMap, Integer notFoundValue, boolean forceIntegerValue) {
        Integer value = notFoundValue;
		
		Object valueObj = fieldMap.get(fieldName);
		
		if (valueObj !=null) {
			if(forceIntegerValue) {
				// Values outside the int range, such as "3000000000", throw NumberFormatException
				// rather than wrapping.
				value = Integer.parseInt(String.valueOf(valueObj));
			} else {
				// Needs an exact Integer; a Long or Short stored under this name throws
				// ClassCastException.
				value = (Integer) valueObj;
			}
		}
		return value;
	}

    /**
     * Gets Double field from field map with default set to null
     * @param fieldName field name
     * @param fieldMap  field map
     * @return  Double value from field name
     */
	public static Double getDoubleValueFromMap(String fieldName, Map<String,Object> fieldMap) {
		return getDoubleValueFromMap(fieldName,fieldMap,null,false);
	}

	
	/**
     * Gets Double field from field map
     * @param fieldName field name
     * @param fieldMap  field map
	 * @param notFoundValue default value if not found
     * @return  Double value from field name
     */
	public static Double getDoubleValueFromMap(String fieldName, Map<String,Object> fieldMap,Double notFoundValue) {
        return getDoubleValueFromMap(fieldName,fieldMap,notFoundValue,false);		
	}
	
	/**
     * Gets Double field from field map
     * @param fieldName field name
     * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @param forceDoubleValue  - if the value comes as String but in the number format
     * @return  Double value from field name
     */
	public static Double getDoubleValueFromMap(String fieldName, Map<String,Object> fieldMap,Double notFoundValue, boolean forceDoubleValue) {
		
		Double value = notFoundValue;
		
		Object valueObj = fieldMap.get(fieldName);
		
		if (valueObj !=null) {
			if(forceDoubleValue) {
				// Parsing the text form accepts an Integer 3 as 3.0 and also a String "NaN";
				// unparseable text throws NumberFormatException.
				value = Double.parseDouble(String.valueOf(valueObj));
			} else {
				// Needs an exact Double; an Integer or Float here throws ClassCastException.
				value = (Double) valueObj;
			}
		}
		return value;
	}

	
	
	/**
     * Gets Short field from field map
     * @param fieldName field name
     * @param fieldMap  field map
     * @return  Short value from field name
     */
	public static Short getShortValueFromMap(String fieldName, Map<String,Object> fieldMap) {
		return getShortValueFromMap(fieldName,fieldMap,null,false);
	}

	/**
     * Gets Short field from field map
     * @param fieldName field name
     * @param fieldMap  field map
	 * @param notFoundValue default value if not found
     * @return  Short value from field name
     */

	public static Short getShortValueFromMap(String fieldName, Map<String,Object> fieldMap, Short notFoundValue) {
        return getShortValueFromMap(fieldName,fieldMap,notFoundValue,false);		
	}
	/**
     * Gets Short field from field map
     * @param fieldName field name
     * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @param forceShortValue  - if the value comes as String but in the number format
     * @return  Short value from field name
     */
	public static Short getShortValueFromMap(String fieldName, Map<String,Object> fieldMap, Short notFoundValue, boolean forceShortValue) {
		Short value = notFoundValue;
		Object valueObj = fieldMap.get(fieldName);
		if (valueObj !=null) {
			if(forceShortValue) {
				// Only values within -32768 to 32767 parse; "40000" throws NumberFormatException.
				value = Short.parseShort(String.valueOf(valueObj));
			} else {
				// Needs an exact Short; an Integer holding a small value still throws
				// ClassCastException.
				value = (Short) valueObj;
			}
		}
		return value;
	}


	/**
     * Gets Date field from field map
     * @param fieldName field name
     * @param fieldMap  field map
     * @return  Date value from field name
     */
	public static Date getDateValueFromMap(String fieldName,Map<String,Object> fieldMap) {
		return getDateValueFromMap(fieldName,fieldMap,null,false);
	}

	/**
     * Gets Date field from field map
     * @param fieldName field name
     * @param fieldMap  field map
	 * @param notFoundValue default value if not found
     * @return  Date value from field name
     */
	public static Date getDateValueFromMap(String fieldName,Map<String,Object> fieldMap,Date notFoundValue) {
        return getDateValueFromMap(fieldName,fieldMap,notFoundValue,false);		
	}
	
	/**
     * Gets Date field from field map
     * @param fieldName field name
     * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @param forceLongValueToGetDate - if true, the epoch millis are parsed from the value's string form
     * @return  Date value from field name
     */
	public static Date getDateValueFromMap(String fieldName,Map<String,Object> fieldMap,Date notFoundValue, boolean forceLongValueToGetDate) {
		// The value is read as epoch milliseconds; 0 gives the epoch itself and is not treated as
		// missing.
		Date value = notFoundValue;
		Object valueObj = fieldMap.get(fieldName);
		if (valueObj !=null) {
			if(forceLongValueToGetDate) {
				// Needs digits in the text form, such as "1000" for one second after the epoch;
				// formatted date text throws NumberFormatException.
				value = new Date(Long.parseLong(String.valueOf(valueObj)));
			} else {
				// A stored Date object is not accepted here, only a Long count of milliseconds.
				value = new Date((Long)valueObj);
			}
		}
		return value;
	}
	

	/**
     * Gets Boolean field from field map
     * @param fieldName field name
     * @param fieldMap  field map
     * @return  Boolean value from field name
     */

	public static Boolean getBooleanValueFromMap(String fieldName,Map<String,Object> fieldMap) {
		return getBooleanValueFromMap(fieldName,fieldMap,null,false);
	}

	/**
     * Gets Boolean field from field map
     * @param fieldName field name
     * @param fieldMap  field map
	 * @param notFoundValue default value if not found
     * @return  Boolean value from field name
     */
	public static Boolean getBooleanValueFromMap(String fieldName,Map<String,Object> fieldMap,Boolean notFoundValue) {
        return getBooleanValueFromMap(fieldName,fieldMap,notFoundValue,false);		
	}
	
	/**
     * Gets Boolean field from field map
     * @param fieldName field name
     * @param fieldMap  field map
	 * @param notFoundValue default value if not found
	 * @param forceBooleanValue if true, the value is parsed from its string form
     * @return  Boolean value from field name
     */
	public static Boolean getBooleanValueFromMap(String fieldName,Map<String,Object> fieldMap,Boolean notFoundValue,boolean forceBooleanValue) {
		Boolean value = notFoundValue;
		Object valueObj = fieldMap.get(fieldName);
		if (valueObj !=null) {
			if(forceBooleanValue) {
				// Parsing never fails: only "true", in any letter case, gives true, and any other
				// text, such as "yes" or "1", gives false.
				value = Boolean.parseBoolean(String.valueOf(valueObj));
			} else {
				// Needs an exact Boolean; a String "true" throws ClassCastException unless forcing
				// is on.
				value = (Boolean) valueObj;
			}
		}
		return value;
	}
	

	/**
	 * Gets List of string parsed from the string field not sorted
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @param delimiter string with delimiter symbols
	 * @return List of parsed strings
	 */
	public static List<String> getDelimitedStringListValueFromMap(String fieldName,Map<String,Object> fieldMap, String delimiter) {

		// Each call gets its own fresh empty list, so callers can add to the result without
		// affecting other calls.
		return  getDelimitedStringListValueFromMap(fieldName,fieldMap, delimiter, new ArrayList<String>(), false);

	}

	/**
	 * Gets List of string parsed from the string field, default value empty value
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @param delimiter string with delimiter symbols
	 * @param sort whether to sort the result
	 * @return List of parsed strings
	 */
	public static List<String> getDelimitedStringListValueFromMap(String fieldName,Map<String,Object> fieldMap, String delimiter, boolean sort) {

		return  getDelimitedStringListValueFromMap(fieldName,fieldMap, delimiter, new ArrayList<String>(),sort);

	}
	

	/**
	 * Gets List of string parsed from the string field, default value set outside the function
	 * @param fieldName field name
	 * @param fieldMap  field map
	 * @param delimiter  delimiter string
	 * @param notFoundValue default value if not found
	 * @param sort whether to sort the result
	 * @return List of parsed strings
	 */
	public static List<String> getDelimitedStringListValueFromMap(String fieldName,Map<String,Object> fieldMap, String delimiter, List<String> notFoundValue, boolean sort) {
		List<String> value = notFoundValue;
		// Reuses the string reader, so a stored value of "null" or a non-string object is split by
		// its text form.
		String concatenatedListAsString = getStringValueFromMap(fieldName,fieldMap,null);
		// An empty or blank field keeps the default and never yields a list holding one empty
		// string.
		if (concatenatedListAsString!=null && !concatenatedListAsString.trim().equals("")) {
			value = new ArrayList<String>();
			// The delimiter is a regular expression, so "|" or "." must be escaped; trailing empty
			// parts are dropped, for example "a,b,," gives [a, b].
			String[] parts = concatenatedListAsString.split(delimiter);
			for (String part: parts) {
				value.add(part.trim());
			}
		}
		// Sorting also applies to a caller's default, changing that list in place.
		if (sort && value!=null) {
			Collections.sort(value);
		}
		return value;
	}
	
	/**
	 * Gets List of string from the string collection field with default value set to empty ArrayList not sorted
	 * @param fieldName field name from the field map
	 * @param fieldMap field map with field name and field value map
	 * @return List String with parsed
	 */
	public static List<String> getStringListValueFromMap(String fieldName,Map<String,Object> fieldMap) {

		return getStringListValueFromMap(fieldName,fieldMap,new ArrayList<String>(), false);
	}

	
	/**
	 * Gets List of string from the string collection field with default value set to empty ArrayList
	 * @param fieldName field name from the field map
	 * @param fieldMap field map with field name and field value map
	 * @param sort whether to sort the result
	 * @return List String with parsed
	 */
	public static List<String> getStringListValueFromMap(String fieldName,Map<String,Object> fieldMap, boolean sort) {

		return getStringListValueFromMap(fieldName,fieldMap,new ArrayList<String>(), sort);
	}
	
	
	/**
	 * Gets List of string from the string collection field with defaultValue
	 * @param fieldName field name from the field map
	 * @param fieldMap field map with field name and field value map
	 * @param notFoundValue default value when can't be found
	 * @param sort whether to sort the result
	 * @return List String with parsed
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getStringListValueFromMap(String fieldName,Map<String,Object> fieldMap,List<String> notFoundValue, boolean sort) {
		List<String> value = notFoundValue;
		Object val = fieldMap.get(fieldName);
		if (val !=null)
			value = (List<String>)(val);	
		if (sort && value!=null) {
			// Sorting reorders the list stored in the field map itself, and throws if that list
			// cannot be modified.
			Collections.sort(value);
		}
		return value;
	}

	/**
	 * Gets List of map of string object from the collection field with default empty ArrayList value
	 * @param fieldName field name from the field map
	 * @param fieldMap field map with field name and field value map
	 * @return List of field maps
	 */

	@SuppressWarnings("unchecked")
	public static List<Map<String,Object>> getMapListValueFromMap(String fieldName,Map<String,Object> fieldMap) {
		return getMapListValueFromMap(fieldName, fieldMap,new ArrayList<Map<String,Object>>());
	}
	
	/**
	 * Gets List of Map of strings and objects from the collection field
	 * @param fieldName field name from the field Map
	 * @param fieldMap object field map
	 * @param notFoundValue this value is returned if the field is not found
	 * @return List of field maps
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String,Object>> getMapListValueFromMap(String fieldName,Map<String,Object> fieldMap, List<Map<String,Object>> notFoundValue) {
		List<Map<String,Object>> value = notFoundValue;
		Object val = fieldMap.get(fieldName);
		if (val !=null)
			value = (List)val;
		return value;
	}
	

	/**
	 * Gets  map of strings and objects from the child collection field with default to empty Map
	 * @param fieldName field name
	 * @param fieldMap object field map
	 * @return Map<String,Object>
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,Object> getMapValueFromMap(String fieldName,Map<String,Object> fieldMap) {
		return getMapValueFromMap(fieldName, fieldMap,new HashMap<String,Object>());
	}

	/**
	 * Gets  map of strings and objects from the child collection field
	 * @param fieldName field name
	 * @param fieldMap object field map
	 * @param notFoundValue return value if the field is not found
	 * @return Map<String,Object>
	 */

	@SuppressWarnings("unchecked")
	public static Map<String,Object> getMapValueFromMap(String fieldName,Map<String,Object> fieldMap, Map<String,Object> notFoundValue) {
		Map<String,Object> value = notFoundValue;
		Object val = fieldMap.get(fieldName);
		if (val !=null)
			value = (Map)val;
		return value;
	}

	/**
	 * Gets  Object from the collection field with default = null
	 * @param fieldName name of the field
	 * @param fieldMap field map to be searched
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	public static Object getObjectFromMap(String fieldName,Map<String,Object> fieldMap) {
		return getObjectFromMap(fieldName, fieldMap, null);
	}

	
	/**
	 * Gets  Object from the collection field
	 * @param fieldName name of the field
	 * @param fieldMap field map to be searched
	 * @param notFoundValue return value if the field is not found
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	public static Object getObjectFromMap(String fieldName,Map<String,Object> fieldMap, Object notFoundValue) {
		Object value = notFoundValue;
		Object val = fieldMap.get(fieldName);
		// Only null is treated as missing; every other value, including an empty string, is
		// returned unchanged.
		if (val !=null)
			value = val;
		return value;
	}
}
