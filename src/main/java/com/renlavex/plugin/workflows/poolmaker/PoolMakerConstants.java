/*
 * String constants for the pool maker: a user-preference key for the pool layout type, the default
 * fill-by method value, and keys for index set, batch size and index assignment values.
 */
package com.renlavex.plugin.workflows.poolmaker;

public interface PoolMakerConstants
{
    public static final String POOL_INTERFACE_LAYOUT_TYPE__USER_PREF_KEY = "PoolInterfaceLayoutType";

    public static final String POOL_MAKER_DEFAULT_FILL_BY_METHOD_VALUE = "Fill By Column";

    final static String INDEX_SET_NAME = "IndexSetName";
    final static String BATCH_SIZE = "BatchSize";
    final static String INDEX_ID = "IndexId";
    final static String INDEX_BARCODE = "IndexBarcode";
    final static String INDEX_ASSIGNMENT_BATCH = "IndexAssignmentBatch";
}
