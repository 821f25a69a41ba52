/*
 * Runs PoolingLearner and returns its map of string keys to record id lists as the only element of
 * the plugin result's list.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PoolMakerRunAutoPooling extends DefaultGenericPlugin
{
    @Override
    protected PluginResult run() throws Throwable
    {
        logInfo("Attempting to run auto pooling....");
        PoolingLearner pl = new PoolingLearner(managerContext);
        Map<String, List<Long>> automaticPoolingMap = pl.run();
        logInfo("Returning....");
        List<Object> returnSet = new ArrayList<>();
        returnSet.add(automaticPoolingMap);
        return new PluginResult(true, returnSet);
    }

}
