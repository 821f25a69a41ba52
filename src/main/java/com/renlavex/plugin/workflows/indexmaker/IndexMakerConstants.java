package com.renlavex.plugin.workflows.indexmaker;

public interface IndexMakerConstants
{
    /**
     * Syntax tag of field to replace with the supplied input data type record id of the index
     */
    public static final String FIELD_TAG_SYNTAX_OF_INPUT_DATA_TYPE_RECORD_ID =
            "<!--INPUTDATATYPERECORDID-->";
    
    /**
     * Syntax tag of field to replace with the record ids of several supplied input data type
     * records, in the same manner as the single record id tag.
     */
    public static final String FIELD_TAG_SYNTAX_OF_INPUT_DATA_TYPE_MULTI_RECORD_ID = "<!--INPUTDATATYPEMULTIRECORDID-->";
    
    /**
     * Syntax tag of field to replace with the assigned item id of the input record.
     */
    public static final String FIELD_TAG_SYNTAX_OF_INPUT_DATA_TYPE_VISUAL_ID_VALUE = "<!--ASSIGNEDITEMID-->";
    
    /**
     * Syntax tag of field to replace with the color code of the input record
     */
    public static final String FIELD_TAG_SYNTAX_OF_INPUT_DATA_TYPE_VISUAL_COLOR_VALUE =
            "<!--PROTOCOLASSIGNINGGUIINPUTRECORDCOLORCODE-->";
    
}
