/*
 * Base for generic plugins that, on each run, fetches the record model manager, takes its
 * instance, transaction, relationship and ancestor managers plus the user's custom report manager
 * into protected fields, then hands control to the subclass's execute. Subclasses can also read
 * field definitions through a cache holding one FieldDefinitions object per data type name.
 */
package com.renlavex.tags.taskview.impl.displayconfigfields;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public abstract class DisplayAttachedAndRelatedRecordsBase extends DefaultGenericPlugin {
    protected RecordModelManager recModelMan;
    protected RecordModelInstanceManager instanceMan;
    protected RecordModelTransactionManager transacMan;
    protected RecordModelRelationshipManager relationMan;
    protected RecordModelExemplarAncestorManager ancestorMan;
    protected CustomReportManager reportMan;

    @Override
    protected PluginResult run() throws Throwable {

        // The next four managers all come from this one, so it must be fetched first.
        recModelMan = getManager(RecordModelManager.class);
        instanceMan = recModelMan.getInstanceManager();
        transacMan = recModelMan.getTransactionManager();
        relationMan = recModelMan.getRelationshipManager();
        ancestorMan = recModelMan.getModelManager(RecordModelExemplarAncestorManager.class);
        reportMan = dataMgmtServer.getCustomReportManager(user);

        // execute runs only after all six fields are assigned.
        return execute();
    }

    protected abstract PluginResult execute() throws Throwable;

    // cache of field definitions per data type
    private Map<String, FieldDefinitions> definitionMap = new HashMap<>();

    /**
     * The first call for a type builds its definitions from managerContext, and later calls return
     * that same object. If building throws, nothing is stored, so the next call tries again.
     */
    protected FieldDefinitions getDefinitions(String dataType) throws RemoteException, ServerException {
        if (!definitionMap.containsKey(dataType)) {
            definitionMap.put(dataType, new FieldDefinitions(dataType, managerContext));
        }

        return definitionMap.get(dataType);
    }
}
