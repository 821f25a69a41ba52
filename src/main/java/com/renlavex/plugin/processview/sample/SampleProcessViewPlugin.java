/*
 * Process-view plugin for Sample records that runs only on the Sample data type. It picks the
 * branching or legacy manager depending on whether the tracking system supports branching. It
 * returns the manager's categories sorted by name, or a single placeholder category when there are
 * none.
 */
package com.renlavex.plugin.processview.sample;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ProcessViewCategory;
import com.renlavex.api.plugin.ProcessViewPluginResult;
import com.renlavex.plugin.processview.sample.branching.SampleProcessViewManagerBranchingImpl;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackingSystem;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SampleProcessViewPlugin extends ExemplarGenericPlugin {

    /**
     * Marks the plugin as a process-view detail and ties it to the process-tracking license
     * feature.
     */
    public SampleProcessViewPlugin() {
        setVeloxProcessViewDetail(true);
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }

    @Override
    protected boolean shouldRun() throws Throwable {
        return "Sample".equalsIgnoreCase(dataTypeName);
    }

    @Override
    protected PluginResult run() throws Throwable {
        SampleProcessViewManager processViewMan;
        if (exemplarContext.get(ProcessTrackingSystem.IS_BRANCHING_SUPPORTED)) {
            processViewMan = getInstance(SampleProcessViewManagerBranchingImpl.class);
        } else {
            processViewMan = getInstance(SampleProcessViewManagerLegacyImpl.class);
        }

        List<ProcessViewCategory> cats = processViewMan.getProcessViewCategoryList();

        if (cats.isEmpty()) {
            // The placeholder has one step, "End of Process", at index 0, so the view still has a
            // valid current step.
            ProcessViewCategory emptyCat = ProcessViewCategory.builder()
                    .isShowCategoryName(true)
                    .processValues(new ArrayList<>(Collections.singletonList("End of Process")))
                    .currentProcessValueIndex(0)
                    .categoryName("No processes to show.")
                    .build();
            ProcessViewPluginResult procViewResult = new ProcessViewPluginResult();
            procViewResult.addProcessViewCategory(emptyCat);
            return procViewResult;
        }

        // The list is sorted in place, so categories from both legacy paths are merged
        // alphabetically.
        cats.sort(Comparator.comparing(ProcessViewCategory::getCategoryName));

        ProcessViewPluginResult procViewResult = new ProcessViewPluginResult();
        procViewResult.setProcessViewCategoryList(cats);
        return procViewResult;
    }

}
