/*
 * Holds shared string constants: four deprecated HTML-comment markers, a default fill-by-method
 * value, and a user-preference key; interface fields are implicitly public, static and final.
 */
package com.renlavex.aliquot;

public interface AliquotConstants {  
    
    @Deprecated final static String PLATE_ID = "<!-- ALIQUOT PLATE ID -->";
    
    @Deprecated final static String WELL_POSITION = "<!-- ALIQUOT WELL POSITION -->";
    
    @Deprecated final static String WELL_ROW = "<!-- ALIQUOT WELL ROW -->";
    
    @Deprecated final static String WELL_COLUMN = "<!-- ALIQUOT WELL COLUMN -->";
    
    public final static String ALIQUOT_MAKER_DEFAULT_FILL_BY_METHOD_VALUE = "Fill By Column";
    
    /**
     * Key under which the interface layout type preference is stored and read.
     */
    public final static String ALIQUOT_INTERFACE_LAYOUT_TYPE__USER_PREF_KEY = "AliquotInterfaceLayoutType";
}
