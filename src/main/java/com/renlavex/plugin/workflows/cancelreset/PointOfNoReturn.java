/*
 * Asks the user to confirm passing a point-of-no-return task option and marks the option PASSED
 * when they agree. shouldRun picks the first option whose key matches the POINT_OF_NO_RETURN
 * pattern, whose value is not PASSED and whose first group the subclass accepts. It stores that
 * key for run. OK writes PASSED to that key, and Cancel throws CancelException.
 */
package com.renlavex.plugin.workflows.cancelreset;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.tags.processtracking.ResetSamplesOnCancelTag;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PointOfNoReturn extends DefaultGenericPlugin {
    private static final String PASSED = "PASSED";
    /**
     * Set by shouldRun and read by run, so run depends on shouldRun having returned true on this
     * instance.
     */
    private String specificTaskOptionKey;

    @Override
    protected PluginResult run() throws ServerException, CancelException, RemoteException {
        String title = "Proceed?";
        String message = "Proceeding past this point in the workflow will make the samples unable to be reset to the "
            + "beginning on workflow cancel.  Do you wish to proceed?";
        if (clientCallback.showOkCancelDialog(title, message)) {
            Task task = activeTask.getTask();
            task.setTaskOption(specificTaskOptionKey, PASSED);
            return new PluginResult();
        } else {
            // Refusing leaves the option unmarked, so the prompt appears again next time.
            throw new CancelException();
        }
    }

    @Override
    protected boolean shouldRun() throws RemoteException {
        for (Map.Entry<String, String> taskOption : activeTask.getTask().getTaskOptions().entrySet()) {
            String key = taskOption.getKey();
            Pattern pattern = ResetSamplesOnCancelTag.POINT_OF_NO_RETURN.getRegex();
            Matcher matcher = pattern.matcher(key);
            // Already-confirmed options are skipped, so one confirmation is never asked for twice.
            if (taskOption.getValue() != null && taskOption.getValue().equals(PASSED)) {
                continue;
            }
            if (key != null && matcher.matches()) {
                String entryOrSubmit = matcher.group(1);
                // If its group 1 names the other phase, this option is skipped and later
                // options are still checked.
                if (!isEntryOrSubmit(entryOrSubmit)) {
                    continue;
                }
                specificTaskOptionKey = key;
                return true;
            }
        }
        return false;
    }

    /**
     * The base answer is false, so without an override no option qualifies.
     */
    protected boolean isEntryOrSubmit(String entryOrSubmit) {
        return false;
    }

}
