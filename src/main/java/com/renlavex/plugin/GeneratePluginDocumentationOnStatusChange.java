/*
 * Builds an HTML report for a completed workflow from per-plugin entries stored in each task's
 * options, and writes it to a docs folder next to the plugin jar. shouldRun gates the work: the
 * workflow must be flagged through its options or description and have status 3. run walks the
 * tasks from the last active one back to the first and parses every option value whose key carries
 * the documentation prefix into a field map. It then renders one table per task in workflow order
 * and appends each plugin class's trimmed Javadoc, fetched once per class name and cached in an
 * insertion-ordered map. The toggle field carries the alternating row colour from one row to the
 * next within a table.
 */
package com.renlavex.plugin;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.CreateWorkflowDocumentsTag;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * GeneratePluginDocumentationOnStatusChange.java-
 * This class will create the documentation for each workflow that is signaled by a comment string within the workflow description.
 * 
 * @see CreateWorkflowDocumentsTag
 */
public class GeneratePluginDocumentationOnStatusChange extends DefaultGenericPlugin {

    /** Class Global Variable Declarations **/
    private static final String CLASSNAME = "Class Name";
    /**
     * Each label is used as a key in the per-plugin field maps built in run, and most are also
     * printed verbatim as table column headings, so renaming one changes both the map lookups and
     * the visible header text.
     */
    private static final String ACTIVE_WORKFLOW_NAME = "Workflow Name";
    private static final String ACTIVE_TASK_NAME = "Task Name";
    private static final String INVOCATION_POINT = "Invocation Point";
    private static final String DATATYPE_NAME = "DataType Name";
    private static final String ORDER = "Order";
    private static final String JAVA_DOC = "JavaDoc Link";
    private static final String JAR_PATH = "Jar Path";
    /**
     * The stored run time is shown as text; the value "0" is replaced in the table by "<1", or by
     * "No Plugin Execution" for the placeholder row.
     */
    private static final String RUN_TIME = "Run Time (ms)";

    /**
     * Task-option keys beginning with this prefix are read by run as logged plugin entries; the
     * value after the key must be eight comma-separated fields in the order parsed in run.
     */
    public static final String WORKFLOW_DOCUMENTATION_PREFIX = "VELOX_DOC_";
    

    /**
     * BEGIN Plugin Instance Variable Declarations - Keep Organized
     **/
    DataRecordUtilManager drum = null;
    /**
     * Both managers are rebuilt from managerContext at the start of every run call, so their state
     * never carries over between runs.
     */
    TaskUtilManager tum = null;
    /**
     * Passed unchanged to the PluginResult returned by run; this class never assigns it anything
     * but true.
     */
    boolean pluginResult = true;

    /**
     * END Plugin Instance Variable Declarations
     **/

    /** *Plugin ExecutionOrder Constructor - Define Plugin Execution Order **/
    public GeneratePluginDocumentationOnStatusChange() {
        // Registers the plugin for workflow status change events, the moment at which shouldRun
        // checks for status 3, and places it at the middle execution order.
        setWorkflowStatusChange(true);
        setOrder(PluginOrder.MIDDLE.getOrder());
    }
    
    /**
     * Whether or not the workflow has been marked to have the plugin documentation created. If it has, the workflow should be complete
     * to make the document.
     * 
     * @throws ServerException
     * @throws RemoteException
     * @return <code>boolean<code> of true or false
     */
    public boolean shouldRun() throws RemoteException, ServerException {
        Map<String, String> workflowOptions = activeWorkflow.getWorkflow().getWorkflowOptions();
        // Reads the value stored under the create-documents option key; a null result means the
        // option is not set on this workflow.
        String generateWorkflowDocumentStr = (TagUtilities.getWorkflowOptionKey(CreateWorkflowDocumentsTag.CREATE_WORKFLOW_DOCS, workflowOptions));
        // The workflow qualifies when the option has a value or when the long description contains
        // that value wrapped in an HTML comment, for example "<!-- X -->" when the value is "X".
        // Once the value is non-null the description check no longer affects the result.
        boolean correctWorkflow = (activeWorkflow != null && (activeWorkflow.getWorkflow().getLongDesc().contains ("<!-- " + generateWorkflowDocumentStr + " -->") || generateWorkflowDocumentStr != null));
        // Status 3 marks a completed workflow
        boolean workflowCompleted = (activeWorkflow != null && activeWorkflow.getStatus() == 3);
        // Both the flag and completion are required, so a flagged workflow that changes to any
        // status other than 3 produces no document.
        if (correctWorkflow && workflowCompleted) {
            return true;
        }
        return false;
    }
    
    /**
     * Collects logged plugin entries for every task, builds the whole HTML page in one
     * StringBuilder, and writes it to a newly named file. File creation and open failures are
     * logged rather than thrown, so the plugin still returns its result; other IOExceptions from
     * the write propagate to the caller.
     */
    protected PluginResult run() throws Throwable {
        drum = new DataRecordUtilManager(managerContext);
        tum = new TaskUtilManager(managerContext);
        // The walk starts at the last active task and follows getPrev until null, so the outer
        // list is filled last task first and must be read backwards to show workflow order.
        activeTask = TaskUtilManager.getLastActiveTask(activeWorkflow);
        ActiveTask currentTask = activeTask;
        String workflowName = activeWorkflow.getActiveWorkflowName();
        String workflowDescription = activeWorkflow.getWorkflow().getLongDesc();


        // Lists of tasks and their plugin log information during execution
        ArrayList<ArrayList<Map<String, String>>> theListsOfPlugginsRunningPerTask = new ArrayList<ArrayList<Map<String, String>>>();

        // For Each Task within this workflow, get its map data from the task options stored under the documentation prefix.
        for (; currentTask != null; currentTask = activeWorkflow.getPrev(currentTask)) {
            // Used only by the placeholder row below; logged entries take their task name from
            // their own stored field instead.
            String activeTaskName = currentTask.getTaskName();
            ArrayList<Map<String, String>> loggedPluginsForThisTask = new ArrayList<Map<String, String>>();
            // Get the current task options
            Map<String, String> taskOptions = currentTask.getTask().getTaskOptions();
            // The task-options map gives no ordering guarantee, so the entries of one task are
            // collected in arbitrary order and sorted later by invocation point and order.
            for (String key : taskOptions.keySet()) {
                if (key.startsWith(WORKFLOW_DOCUMENTATION_PREFIX)) {
                    String entry = taskOptions.get(key);
                    // The value is split on every comma, for example
                    // "a.B,/x.jar,WF,Task1,TaskEntry,Sample,2,15" gives class a.B, jar /x.jar,
                    // workflow WF, task Task1, invocation TaskEntry, data type Sample, order 2 and
                    // run time 15. A value with fewer than eight parts throws
                    // ArrayIndexOutOfBoundsException, and a comma inside any field shifts every
                    // later field.
                    String[] splitEntry = entry.split(",");
                    Map<String, String> loggedFields = new HashMap<>();
                    loggedFields.put(CLASSNAME, splitEntry[0]);
                    loggedFields.put(JAR_PATH, splitEntry[1]);
                    loggedFields.put(ACTIVE_WORKFLOW_NAME, splitEntry[2]);
                    loggedFields.put(ACTIVE_TASK_NAME, splitEntry[3]);
                    loggedFields.put(INVOCATION_POINT, splitEntry[4]);
                    loggedFields.put(DATATYPE_NAME, splitEntry[5]);
                    loggedFields.put(ORDER, splitEntry[6]);
                    loggedFields.put(RUN_TIME, splitEntry[7]);
                    // Each map becomes one table row; duplicate class names within a task each
                    // produce their own row.
                    loggedPluginsForThisTask.add(loggedFields);
                }
            }
            // For the case where no logged plugins ran in this task...
            if (loggedPluginsForThisTask.isEmpty()) {
                // Set the map data fields to the current default case and then add it as an entry to this task list.
                Map<String, String> loggedFields = new HashMap<>();
                // The placeholder is only added to an empty list, so it is always alone there, and
                // sorting a one-element list never calls the comparator that would fail on parsing
                // "None" as an order.
                loggedFields.put(CLASSNAME, "None");
                loggedFields.put(JAR_PATH, "None");
                loggedFields.put(ACTIVE_WORKFLOW_NAME, workflowName);
                loggedFields.put(ACTIVE_TASK_NAME, activeTaskName);
                loggedFields.put(INVOCATION_POINT, "None");
                loggedFields.put(DATATYPE_NAME, "Unknown");
                loggedFields.put(ORDER, "None");
                // A run time of "0" together with class "None" is what later selects the "No
                // Plugin Execution" label.
                loggedFields.put(RUN_TIME, "0");
                loggedPluginsForThisTask.add(loggedFields);
            }
            // Add this list of plugins' data for the current task to the list of all tasks.
            theListsOfPlugginsRunningPerTask.add(loggedPluginsForThisTask);
        }
        

        // Get the last item from this list which represents our first task in the workflow.
        ListIterator<ArrayList<Map<String, String>>> taskListItr = theListsOfPlugginsRunningPerTask
                .listIterator(theListsOfPlugginsRunningPerTask.size());
        // An ordered dictionary - it will hold our class and javadoc now. 
        LinkedHashMap<String, String> linkNameAndJavaDoc = new LinkedHashMap<String, String>();
                
        /**
         * Begin compiling the HTML for the documentation file.
         */
        StringBuilder sb = new StringBuilder();
        // The style block is written into the builder before any other markup, so the CSS classes
        // used by the task tables and the Javadoc fragments are defined in the output.
        appendStyleSheetInformation(sb);
        sb.append("<!DOCTYPE html>\n<html>\n<body>");
        // The workflow name and long description are inserted as raw HTML without escaping, so
        // markup or HTML comments in the description pass straight into the page.
        sb.append("<h1>" + workflowName + "</h1><br>\n");
        sb.append("<div style=\"width:1024px\" > \n");
        sb.append("<div style= \"background:#f9f9f9;\" > \n ");
        sb.append(workflowDescription + "\n");
        sb.append("</div>");
        sb.append("<br>\n");
        
        // While there exists a task in our list of task plugin data...
        while (taskListItr.hasPrevious()) {
            // Get the list of data pertaining to the current task, and retrieve the task name.
            ArrayList<Map<String, String>> loggedPluginsForThisTask = taskListItr.previous();
            // The heading's task name and data type come from the first entry as read from the
            // options, before the sort below, so with several entries the data type shown is that
            // of an arbitrary one.
            String taskName = loggedPluginsForThisTask.get(0).get(ACTIVE_TASK_NAME);
            String dataType = loggedPluginsForThisTask.get(0).get(DATATYPE_NAME);
            
            /** BEGIN Append data for the current task to the HTML file! **/
            sb.append("<h2>" + taskName + "</h2> DataType: " + dataType + "<br>\n");
            sb.append("<div class=\"details\">\n");
            sb.append("<table class=\"overviewSummary\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" >\n");
            sb.append("<tr>");
            // The first column holds the Javadoc link and has no matching field in the entry maps;
            // its heading is the JAVA_DOC label.
            sb.append("	<th style=\"background: #dee3e9; \" \">" + JAVA_DOC + "</th>\n");
            sb.append("	<th style=\"background: #dee3e9; \">" + CLASSNAME + "</th>\n");
            sb.append("	<th style=\"background: #dee3e9; \">" + INVOCATION_POINT + "</th>\n");
            sb.append("	<th style=\"background: #dee3e9; \">" + ORDER + "</th>\n");
            sb.append("	<th style=\"background: #dee3e9; \">" + RUN_TIME + "</th>\n");
            sb.append("</tr>\n");
            
            // Compares the plugins for this task so there is a secondary sorting by Invocation point, then by Order within each point.
            Collections.sort(loggedPluginsForThisTask, getComparator());
            // The list was sorted in place just above, so rows appear with TaskEntry plugins
            // first, then other invocation points, then TaskSubmit, each group ascending by
            // numeric order.
            ListIterator<Map<String, String>> itr = loggedPluginsForThisTask.listIterator();
            
            // This boolean will alternate color between rows in the task data.
            toggle(false);
            // One table row is written per entry; the placeholder gives exactly one row for a task
            // with no logged plugins.
            while (itr.hasNext()) {
                Map<String, String> pluginEntry = itr.next();
                // Concatenating with an empty string turns a missing run time into the text "null"
                // instead of throwing on the equals check below.
                String runTimeString = "" + pluginEntry.get(RUN_TIME);
                // A logged time of 0 ms is shown as "<1"; only the placeholder, with class "None",
                // becomes "No Plugin Execution".
                if (runTimeString.equals("0")) {
                    runTimeString = "<1";
                    if (pluginEntry.get(CLASSNAME).equals("None")) {
                        runTimeString = "No Plugin Execution";
                    }
                }
                boolean linkExists = false;
                // The map caches one lookup result per class name, blank included, so a class that
                // appears in several tasks or rows is read from its jar only once and a failed
                // lookup is not retried.
                if (linkNameAndJavaDoc.containsKey(pluginEntry.get(CLASSNAME))) {
                    if (StringUtils.isNotBlank(linkNameAndJavaDoc.get(pluginEntry.get(CLASSNAME)))) {
                        linkExists = true;
                    }
                } else {
                    // The jar path of the first entry seen for a class is the one used; later
                    // entries with the same class but a different jar path reuse the cached
                    // result.
                    String javaDocHtml = retrieveJavaDoc(pluginEntry.get(JAR_PATH), pluginEntry.get(CLASSNAME));
                    linkNameAndJavaDoc.put(pluginEntry.get(CLASSNAME), javaDocHtml);
                    if (StringUtils.isNotBlank(javaDocHtml)) {
                        linkExists = true;
                    }
                }
                sb.append("<tr>\n");
                if (linkExists) {
                    // The link targets the anchor written with the same class name in the Javadoc
                    // appendix at the end of the page.
                    sb.append("	<td><a href=\"#" + pluginEntry.get(CLASSNAME) + "\">Javadoc Available</a></td>\n");
                } else {
                    sb.append("	<td></td>\n");
                }
                // toggle(false) above resets the state, so the first row of each table gets
                // altColor and rows then alternate with blocklist.
                if (toggle()) {
                    sb.append("	<td class=\"altColor\" >" + pluginEntry.get(CLASSNAME) + "</td>\n");
                    sb.append("	<td class=\"altColor\" >" + pluginEntry.get(INVOCATION_POINT) + "</td>\n");
                    sb.append("	<td class=\"altColor\">" + pluginEntry.get(ORDER) + "</td>\n");
                    sb.append("	<td class=\"altColor\">" + runTimeString + "</td>\n");
                } else {
                    sb.append("	<td class=\"blocklist\" >" + pluginEntry.get(CLASSNAME) + "</td>\n");
                    sb.append("	<td class=\"blocklist\">" + pluginEntry.get(INVOCATION_POINT) + "</td>\n");
                    sb.append("	<td class=\"blocklist\">" + pluginEntry.get(ORDER) + "</td>\n");
                    sb.append("	<td class=\"blocklist\">" + runTimeString + "</td>\n");
                }
                sb.append("</tr>\n");
            }
            /** END Append data for the current task to the HTML file! **/
            sb.append("</table>\n");
            // Each task's table is closed before the iterator moves to the next task, so the page
            // holds one separate table per task.
            sb.append("</div>\n");
            sb.append("<br>\n");
        }
        // Append our javadocs for every valid plugin
        sb.append("<h1>Available Javadocs</h1><br>\n");
        // LinkedHashMap keeps insertion order, so the appendix lists classes in the order they
        // were first met in the tables, first task to last.
        for (String key : linkNameAndJavaDoc.keySet()) {
            String untrimmedJavaDoc = linkNameAndJavaDoc.get(key);
            // Blank cached entries and pages without both class-data markers trim to "", so they
            // are skipped and get no anchor.
            String trimmedJavadoc = trimJavaDoc(untrimmedJavaDoc);
            if (StringUtils.isNotBlank(trimmedJavadoc)) {
                // The anchor id is the class name, matching the href written in the table row for
                // that class.
                sb.append("<a id=\"" + key + "\"></a>\n");
                sb.append(trimmedJavadoc);
                sb.append("<br>\n");
            }
        }
        /** END COMPILING THE HTML FOR THE DOCUMENTATION FILE**/
        
        sb.append("</div>");
        sb.append("</html>\n</body>");
        String fullFile = sb.toString();
        // getBytes uses the platform default charset, while retrieveJavaDoc decodes Javadoc pages
        // as UTF-8, so non-ASCII text can be re-encoded differently in the written file.
        byte[] fileBytes = fullFile.getBytes();
        // The docs folder is derived by removing "plugins/sapiogeneric.jar" from this class's jar
        // path and adding "docs/"; if the jar path lacks that substring it is kept whole and
        // "docs/" is appended to it.
        String targetPath = ResourceLoader.getJarPath(this.getClass());
        targetPath = targetPath.replace ("plugins/sapiogeneric.jar", "");
        targetPath = targetPath + "docs/";
        
		File directory = new File(targetPath);
		// mkdir creates only the last directory level and its result is ignored; a missing parent
		// surfaces later as a file creation or open failure.
		directory.mkdir();
		// The current time in milliseconds makes each run's file name distinct, so earlier reports
		// for the same workflow are kept.
		String fileName = activeWorkflow.getWorkflow().getWorkflowName() + " Documentation "
	    	       + System.currentTimeMillis() + ".html";
		String fullpath = targetPath + fileName;
		File outputFile = new File(fullpath.toString());
		// Any existing file with this exact name is removed first so createNewFile can make a
		// fresh one.
		if (outputFile.exists()) {
		    outputFile.delete();
		}
		try {
		    // createNewFile returns false when the file already exists, so the error is only
		    // logged when it still does not exist afterwards.
		    if (!outputFile.createNewFile()) {
		        if (!outputFile.exists()) {
		        	logError("Failed to create new file: " + targetPath);
		        } 
		    }
		} catch (IOException ioe) {
		    logError("Failed to create new file at this location: " + targetPath);
		}

		BufferedOutputStream out;
		try {
		    // FileOutputStream creates or truncates the file itself, so the write can succeed even
		    // if the createNewFile step above only logged an error.
		    out = new BufferedOutputStream(new FileOutputStream(outputFile));
		    out.write(fileBytes);
		    out.flush();
		    out.close();
		    logInfo("File Created: " + fullpath);
		} catch (FileNotFoundException fnfe) {
			logError("Failed to create new file at this location: " + targetPath);
		}
		
		// The result carries the pluginResult field, which stays true even when the file could not
		// be created or opened.
		return new PluginResult(pluginResult);
	    }

    /**
     * Retrieves the javadoc HTML string from the JAR based on the JAR path and canonical class name.
     * @param jarPath the path of the jar holding the class.
     * @param canonicalClassName the canonical class name of the class to find the javadoc of.
     * @return the string version of the HTML page for this javadoc.
     * @throws UnsupportedEncodingException
     */
    private String retrieveJavaDoc(String jarPath, String canonicalClassName) throws UnsupportedEncodingException {
        // Dots become slashes and ".html" is appended, for example "com.x.Foo" gives
        // "com/x/Foo.html", the path a Javadoc page for that class has inside the jar.
        String resourcePath = canonicalClassName.replace(".", "/") + ".html";
        String javadocHtml = "";
        try {
            // A null byte array means the page was not found, and the method then returns "" as
            // the no-Javadoc marker.
            byte[] resourceBytes = ResourceLoader.getResourceBytes(jarPath, resourcePath);
            if (resourceBytes != null) {
                javadocHtml = new String(resourceBytes, "UTF-8");
            }
            return javadocHtml;
        } catch (IOException | NullPointerException e) {
            // IOException and NullPointerException from the lookup are swallowed and also give "",
            // which the caller treats as no Javadoc for the class.
            return javadocHtml;
        }
    }

    /**
     * Trims the raw HTML text from a JavaDoc file into a smaller and cleaner string of HTML code.
     * @param javadocHtml the html string of a javadoc
     * @return cleaned HTML from a javadoc
     */
    private String trimJavaDoc(String javadocHtml) {
        // Blank or null input returns "" at once, before any marker search.
        if (!StringUtils.isNotBlank(javadocHtml)) {
            return "";
        }
        String classDataStartString = "<!-- ======== START OF CLASS DATA ======== -->";
        String classDataEndString = "<!-- ========= END OF CLASS DATA ========= -->";
        // Keeps text from the start marker up to, but not including, the end marker. If either
        // marker is missing or they are out of order, "" is returned.
        int classDataStart = javadocHtml.indexOf(classDataStartString);
        int classDataEnd = javadocHtml.indexOf(classDataEndString);
        if (classDataStart < 0 || classDataEnd < classDataStart) {
            return "";
        }
        String trimJavadocHtml = (String) javadocHtml.subSequence(classDataStart, classDataEnd);
        // The regex removes every opening and closing anchor tag while keeping the linked text,
        // for example "<a href=\"x.html\">Foo</a>" becomes "Foo". The lookahead requires a space
        // after "a" before attributes, so tags such as "<abbr>" are not matched.
        trimJavadocHtml = trimJavadocHtml.replaceAll("</?a(?:(?= )[^>]*)?>", "");
        return trimJavadocHtml;
    }


    /**
     * Provides a comparator that orders plugin execution metadata received from the list of plugins.
     * @return a comparator of a map with string keys and values with invocation points and order to sort it on. 
     */
    Comparator<Map<String, String>> getComparator() {
        // Orders entries first by invocation rank and then by numeric order. For example
        // TaskSubmit order 1, TaskEntry order 5 and TaskRun order 2 sort as TaskEntry 5, TaskRun
        // 2, TaskSubmit 1.
        return new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                String o1Invocation = o1.get(INVOCATION_POINT);
                // A non-numeric order throws NumberFormatException and aborts the sort, which is
                // why the placeholder's "None" order is only safe while it is alone in its list.
                int o1Order = Integer.parseInt(o1.get(ORDER));
                int o1InvocationValue = 0;
                // TaskEntry ranks 0, TaskSubmit ranks 2 and any other invocation point ranks 1, so
                // unknown points fall between entry and submit.
                if (o1Invocation.equals("TaskSubmit")) {
                    o1InvocationValue = 2;
                } else if (!o1Invocation.equals("TaskEntry")) {
                    o1InvocationValue = 1;
                }

                String o2Invocation = o2.get(INVOCATION_POINT);
                int o2Order = Integer.parseInt(o2.get(ORDER));
                int o2InvocationValue = 0;
                if (o2Invocation.equals("TaskSubmit")) {
                    o2InvocationValue = 2;
                } else if (!o2Invocation.equals("TaskEntry")) {
                    o2InvocationValue = 1;
                }

                // Explicit comparisons returning -1, 0 or 1 avoid the overflow that subtracting
                // two large ints could cause.
                if (o1InvocationValue == o2InvocationValue) {
                    if (o1Order > o2Order) {
                        return 1;
                    } else if (o1Order < o2Order) {
                        return -1;
                    }
                    return 0;
                } else {
                    if (o1InvocationValue > o2InvocationValue) {
                        return 1;
                    } else if (o1InvocationValue < o2InvocationValue) {
                        return -1;
                    }
                    return 0;
                }
            }
        };
    }

    @Override
    protected void displayError(Throwable e) throws ServerException, RemoteException {
        // The throwable is always logged. It is then shown to the user through the string overload
        // when a client callback exists, otherwise its message is added to resultList.
        logError(e);
        StackTraceElement[] elements = e.getStackTrace();
        if (clientCallback != null) {
            String message = e.getMessage();
            if (StringUtils.isNotBlank(message)) {
                // Reports the class, method and line of the topmost stack frame; the message is
                // used when it is not blank, otherwise e.toString() gives at least the exception
                // type.
                displayError("Exception at: \n\rClass: " + elements[0].getClassName() + "\n\rMethod: " + elements[0].getMethodName() + "\n\rLine: "
                        + elements[0].getLineNumber() + "\n\rCaused by: " + e.getMessage());
            } else {
                displayError("Exception at: \n\rClass: " + elements[0].getClassName() + "\n\rMethod: " + elements[0].getMethodName() + "\n\rLine: "
                        + elements[0].getLineNumber() + "\n\rCaused by: " + e.toString());
            }
        } else {
            // Without a client callback only the raw message is kept, which may be null.
            resultList.add(e.getMessage());
        }
    }

    public static String getResourcePath(Class<?> classFromJAR) {
        String canonicalName = classFromJAR.getClass().getCanonicalName();
        String resourcePath = canonicalName.replace(",", "/");
        return resourcePath;
    }

    /**
     * Adds css styling sheet
     * @param sb string builder passed in
     */
    private void appendStyleSheetInformation(StringBuilder sb) {
        // The output is a single head element whose style block holds a fixed Javadoc-like
        // stylesheet; run calls this before writing any other markup.
        sb.append("<head>\n");
        sb.append("<style>\n");
        // Defines the classes the generated page relies on, such as overviewSummary and altColor
        // for the task tables, together with the blockList and details rules used by the Javadoc
        // fragments appended at the end.
        sb.append("/* Javadoc style sheet */ " + "/* Overall document style */ " + "body { " + 
            "    background-color:#ffffff; " + "    color:#353833; " + "    font-family:Arial, Helvetica, sans-serif; " + 
            "    font-size:76%; " + "    margin:0; padding-left: 20px; } " + "a:link, a:visited { " + "    text-decoration:none; " + 
            "    color:#4c6b87; } " + "a:hover, a:focus { " + "    text-decoration:none; " + "    color:#bb7a2a; } " + "a:active { " + 
            "    text-decoration:none; " + "    color:#4c6b87; } " + "a[name] { " + "    color:#353833; } " + "a[name]:hover { " + 
            "    text-decoration:none; " + "    color:#353833; } " + "pre { " + "    font-size:1.3em; } " + "h1 { " + 
            "    font-size:1.8em; } " + "h2 { " + "    font-size:1.5em; } " + "h3 { " + "    font-size:1.4em; } " + "h4 { " + 
            "    font-size:1.3em; } " + "h5 { " + "    font-size:1.2em; } " + "h6 { " + "    font-size:1.1em; } " + "ul { " + 
            "    list-style-type:disc; } " + "code, tt { " + "    font-size:1.2em; } " + "dt code { " + "    font-size:1.2em; } " + 
            "table tr td dt code { " + "    font-size:1.2em; " + "    vertical-align:top; } " + "sup { " + "    font-size:.6em; } " + 
            "/* Document title and Copyright styles */ " + ".clear { " + "    clear:both; " + "    height:0px; " + 
            "    overflow:hidden; } " + ".aboutLanguage { " + "    float:right; " + "    padding:0px 21px; " + 
            "    font-size:.8em; " + "    z-index:200; " + "    margin-top:-7px; } " + ".legalCopy { " + "    margin-left:.5em; } " + 
            ".bar a, .bar a:link, .bar a:visited, .bar a:active { " + "    color:#FFFFFF; " + "    text-decoration:none; } " + 
            ".bar a:hover, .bar a:focus { " + "    color:#bb7a2a; } " + ".tab { " + "    background-color:#0066FF; " + 
            "    background-image:url(resources/titlebar.gif); " + 
            "    background-position:left top; " + "    background-repeat:no-repeat; " + "    color:#ffffff; " + 
            "    padding:8px; " + "    width:5em; " + "    font-weight:bold; } " + "/* Navigation bar styles */ " + ".bar { " + 
            "    background-image:url(resources/background.gif); " + "    background-repeat:repeat-x; " + "    color:#FFFFFF; " + 
            "    padding:.8em .5em .4em .8em; " + "    height:auto;" + "/*height:1.8em;*/ " + "    font-size:1em; " + 
            "    margin:0; } " + ".topNav { " + "    background-image:url(resources/background.gif); " + 
            "    background-repeat:repeat-x; " + "    color:#FFFFFF; " + "    float:left; " + "    padding:0; " + 
            "    width:100%; " + "    clear:right; " + "    height:2.8em; " + "    padding-top:10px; " + "    overflow:hidden; } " + 
            ".bottomNav { " + "    margin-top:10px; " + "    background-image:url(resources/background.gif); " + 
            "    background-repeat:repeat-x; " + "    color:#FFFFFF; " + "    float:left; " + "    padding:0; " + 
            "    width:100%; " + "    clear:right; " + "    height:2.8em; " + "    padding-top:10px; " + "    overflow:hidden; } " +
            ".subNav { " + "    background-color:#dee3e9; " + "    border-bottom:1px solid #9eadc0; " + "    float:left; " +
            "    width:100%; " + "    overflow:hidden; } " + ".subNav div { " + "    clear:left; " + "    float:left; " + 
            "    padding:0 0 5px 6px; } " + "ul.navList, ul.subNavList { " + "    float:left; " + "    margin:0 25px 0 0; " + 
            "    padding:0; } " + "ul.navList li{ " + "    list-style:none; " + "    float:left; " + "    padding:3px 6px; } " + 
            "ul.subNavList li{ " + "    list-style:none; " + "    float:left; " + "    font-size:90%; } " + 
            ".topNav a:link, .topNav a:active, .topNav a:visited, .bottomNav a:link, .bottomNav a:active, .bottomNav a:visited { " + 
            "    color:#FFFFFF; " + "    text-decoration:none; } " + ".topNav a:hover, .bottomNav a:hover { " + 
            "    text-decoration:none; " + "    color:#bb7a2a; } " + ".navBarCell1Rev { " + 
            "    background-image:url(resources/tab.gif); " + "    background-color:#a88834; " + 
            "    color:#FFFFFF; " + "    margin: auto 5px; " + "    border:1px solid #c9aa44; } " + 
            "/* Page header and footer styles */ " + ".header, .footer { " + 
            "    clear:both; " + "    margin:0 20px; " + "    padding:5px 0 0 0; } " + ".indexHeader { " + "    margin:10px; " + 
            "    position:relative; } " + ".indexHeader h1 { " + "    font-size:1.3em; } " + ".title { " + 
            "    color:#2c4557; " + "    margin:10px 0; } " + ".subTitle { " + "    margin:5px 0 0 0; } " + ".header ul { " + 
            "    margin:0 0 25px 0; " + "    padding:0; } " + ".footer ul { " + "    margin:20px 0 5px 0; } " + 
            ".header ul li, .footer ul li { " + "    list-style:none; " + "    font-size:1.2em; } " + 
            "/* Heading styles */ " + "div.details ul.blockList ul.blockList ul.blockList li.blockList h4, " 
            + "div.details ul.blockList ul.blockList ul.blockListLast li.blockList h4 { " + 
            "    background-color:#dee3e9; " + "    border-top:1px solid #9eadc0; " + "    border-bottom:1px solid #9eadc0; " + 
            "    margin:0 0 6px -8px; " + "    padding:2px 5px; } " + "ul.blockList ul.blockList ul.blockList li.blockList h3 { " + 
            "    background-color:#dee3e9; " + "    border-top:1px solid #9eadc0; " + "    border-bottom:1px solid #9eadc0; " + 
            "    margin:0 0 6px -8px; " + "    padding:2px 5px; } " + "ul.blockList ul.blockList li.blockList h3 { " + 
            "    padding:0; " + "    margin:15px 0; } " + "ul.blockList li.blockList h2 { " + "    padding:0px 0 20px 0; } " + 
            "/* Page layout container styles */ " + ".contentContainer, .sourceContainer, .classUseContainer, .serializedFormContainer, .constantValuesContainer { " + 
            "    clear:both; " + "    padding:10px 20px; " + "    position:relative; } " + ".indexContainer { " + 
            "    margin:10px; " + "    position:relative; " + "    font-size:1.0em; } " + ".indexContainer h2 { " + 
            "    font-size:1.1em; " + "    padding:0 0 3px 0; } " + ".indexContainer ul { " + "    margin:0; " + "    padding:0; } " +
            ".indexContainer ul li { " + "    list-style:none; } " + 
            ".contentContainer .description dl dt, .contentContainer .details dl dt, .serializedFormContainer dl dt { " + 
            "    font-size:1.1em; " + "    font-weight:bold; " + "    margin:10px 0 0 0; " + "    color:#4E4E4E; } " + 
            ".contentContainer .description dl dd, .contentContainer .details dl dd, .serializedFormContainer dl dd { " + 
            "    margin:10px 0 10px 20px; } " + ".serializedFormContainer dl.nameValue dt { " + "    margin-left:1px; " + 
            "    font-size:1.1em; " + "    display:inline; " + "    font-weight:bold; } " + ".serializedFormContainer dl.nameValue dd { " + 
            "    margin:0 0 0 1px; " + "    font-size:1.1em; " + "    display:inline; } " + "/* List styles */ " + 
            "ul.horizontal li { " + "    display:inline; " + "    font-size:0.9em; } " + "ul.inheritance { " + 
            "    margin:0; " + "    padding:0; } " + "ul.inheritance li { " + "    display:inline; " + "    list-style:none; } " +
            "ul.inheritance li ul.inheritance { " + "    margin-left:15px; " + "    padding-left:15px; " + "    padding-top:1px; } " +
            "ul.blockList, ul.blockListLast { " + "    margin:10px 0 10px 0; " + "    padding:0; } " + 
            "ul.blockList li.blockList, ul.blockListLast li.blockList { " + "    list-style:none; " + "    margin-bottom:25px; } " + 
            "ul.blockList ul.blockList li.blockList, ul.blockList ul.blockListLast li.blockList { " + 
            "    padding:0px 20px 5px 10px; " + "    border:1px solid #9eadc0; " + "    background-color:#f9f9f9; } " + 
            "ul.blockList ul.blockList ul.blockList li.blockList, ul.blockList ul.blockList ul.blockListLast li.blockList { " + 
            "    padding:0 0 5px 8px; " + "    background-color:#ffffff; " + "    border:1px solid #9eadc0; " + 
            "    border-top:none; } " + "ul.blockList ul.blockList ul.blockList ul.blockList li.blockList { " + 
            "    margin-left:0; " + "    padding-left:0; " + "    padding-bottom:15px; " + "    border:none; " + 
            "    border-bottom:1px solid #9eadc0; } " + "ul.blockList ul.blockList ul.blockList ul.blockList li.blockListLast { " + 
            "    list-style:none; " + "    border-bottom:none; " + "    padding-bottom:0; } " + 
            "table tr td dl, table tr td dl dt, table tr td dl dd { " + "    margin-top:0; " + 
            "    margin-bottom:1px; } " + "/* Table styles */ " + 
            ".contentContainer table, .classUseContainer table, .constantValuesContainer table { " + 
            "    border-bottom:1px solid #9eadc0; " + "    width:100%; } " + 
            ".contentContainer ul li table, .classUseContainer ul li table, .constantValuesContainer ul li table { " + 
            "    width:100%; } " + ".contentContainer .description table, .contentContainer .details table { " + 
            "    border-bottom:none; } " + ".contentContainer ul li table th.colOne, .contentContainer ul li table th.colFirst, " + 
            ".contentContainer ul li table th.colLast, .classUseContainer ul li table th, .constantValuesContainer ul li table th, " + 
            ".contentContainer ul li table td.colOne, .contentContainer ul li table td.colFirst, .contentContainer ul li table td.colLast, " + 
            ".classUseContainer ul li table td, .constantValuesContainer ul li table td{ " + "    vertical-align:top; " + 
            "    padding-right:20px; } " + ".contentContainer ul li table th.colLast, .classUseContainer ul li table th.colLast," + 
            ".constantValuesContainer ul li table th.colLast, .contentContainer ul li table td.colLast, .classUseContainer ul li table td.colLast," + 
            ".constantValuesContainer ul li table td.colLast, .contentContainer ul li table th.colOne, .classUseContainer ul li table th.colOne, " + 
            ".contentContainer ul li table td.colOne, .classUseContainer ul li table td.colOne { " + "    padding-right:3px; } " + 
            ".overviewSummary caption, .packageSummary caption, .contentContainer ul.blockList li.blockList caption, " + 
            ".summary caption, .classUseContainer caption, .constantValuesContainer caption { " + "    position:relative; " + 
            "    text-align:left; " + "    background-repeat:no-repeat; " + "    color:#FFFFFF; " + "    font-weight:bold; " + 
            "    clear:none; " + "    overflow:hidden; " + "    padding:0px; " + "    margin:0px; } " + 
            "caption a:link, caption a:hover, caption a:active, caption a:visited { " + "    color:#FFFFFF; } " + 
            ".overviewSummary caption span, .packageSummary caption span, .contentContainer ul.blockList li.blockList caption span, " + 
            ".summary caption span, .classUseContainer caption span, .constantValuesContainer caption span { " + 
            "    white-space:nowrap; " + "    padding-top:8px; " + "    padding-left:8px; " + "    display:block; " + 
            "    float:left; " + "    background-image:url(resources/titlebar.gif); " + "    height:18px; } " + 
            ".overviewSummary .tabEnd, .packageSummary .tabEnd, .contentContainer ul.blockList li.blockList .tabEnd, " + 
            ".summary .tabEnd, .classUseContainer .tabEnd, .constantValuesContainer .tabEnd { " + 
            "    width:10px; " + "    background-image:url(resources/titlebar_end.gif); " + " " + 
            "   background-repeat:no-repeat; " + "    background-position:top right; " + 
            "    position:relative; " + "    float:left; } " + 
            "ul.blockList ul.blockList li.blockList table { " + "    margin:0 0 12px 0px; " + "    width:100%; } " + 
            ".tableSubHeadingColor { " + "    background-color: #EEEEFF; } " + 
            ".altColor { " + "    background-color:#eeeeef; } " + ".rowColor { " + "    background-color:#ffffff; } " + 
            ".overviewSummary td, .packageSummary td, .contentContainer ul.blockList li.blockList td, " + 
            ".summary td, .classUseContainer td, .constantValuesContainer td { " + "    text-align:left; " + 
            "    padding:3px 3px 3px 7px; } " + "th.colFirst, th.colLast, th.colOne, .constantValuesContainer th { " + 
            "    background:#dee3e9; " + "    border-top:1px solid #9eadc0; " + "    border-bottom:1px solid #9eadc0; " + 
            "    text-align:left; " + "    padding:3px 3px 3px 7px; } " + "td.colOne a:link, td.colOne a:active, " + 
            "td.colOne a:visited, td.colOne a:hover, td.colFirst a:link, td.colFirst a:active, " + 
            "td.colFirst a:visited, td.colFirst a:hover, td.colLast a:link, td.colLast a:active, " + 
            "td.colLast a:visited, td.colLast a:hover, .constantValuesContainer td a:link, " + 
            ".constantValuesContainer td a:active, .constantValuesContainer td a:visited, " + 
            ".constantValuesContainer td a:hover { " + "    font-weight:bold; } " + 
            "td.colFirst, th.colFirst { " + "    border-left:1px solid #9eadc0; " + "    white-space:nowrap; } " + 
            "td.colLast, th.colLast { " + "    border-right:1px solid #9eadc0; } " + "td.colOne, th.colOne { " + 
            "    border-right:1px solid #9eadc0; " + "    border-left:1px solid #9eadc0; } " + 
            "table.overviewSummary  { " + "    padding:0px; "  + "    margin-left:0px; } " + 
            "table.overviewSummary td.colFirst, table.overviewSummary th.colFirst, " + "table.overviewSummary td.colOne, " + 
            "table.overviewSummary th.colOne { " + "    width:25%; " + "    vertical-align:middle; } " + "table.packageSummary td.colFirst, " + 
            "table.overviewSummary th.colFirst { " + "    width:25%; " + "    vertical-align:middle; } " + "/* Content styles */ " + 
            ".description pre { " + "    margin-top:0; } " + ".deprecatedContent { " + "    margin:0; " + 
            "    padding:10px 0; } " + ".docSummary { " + "    padding:0; } " + "/* Formatting effect styles */ " +
            ".sourceLineNo { " + "    color:green; " + "    padding:0 30px 0 0; } " + "h1.hidden { " + 
            "    visibility:hidden; " + "    overflow:hidden; " + "    font-size:.9em; } " + ".block { " + 
            "    display:block; " + "    margin:3px 0 0 0; } " + ".strong { " + "    font-weight:bold; }" + " ");

        // Closing the style and head elements here keeps the fragment self-contained, so callers
        // only need to append body content after it.
        sb.append("</style>\n");
        sb.append("</head>\n");
    }

    /** Toggles whether color of the row is true / blank. **/
    boolean toggle = false;

    /**
     * Toggles between true and false on a method call.
     * 
     * @return the boolean state of toggle.
     */
    public boolean toggle() {
        // Flips the shared row-colour state and returns the new value, so successive calls return
        // true, false, true and so on from a false start.
        if (toggle)
        {
            toggle = false;
            return toggle;
        }
        toggle = true;
        return toggle;
    }

    /**
     * Toggles between true and false on a method call with a reset.
     * 
     * @return the boolean state of toggle.
     */
    public boolean toggle(boolean init) {
        // Sets the state to !init and then flips it, so the net effect is that the state becomes
        // init and init is returned. With false, the next toggle() call returns true.
        toggle = !init;
        if (toggle)
        {
            toggle = false;
            return toggle;
        }
        toggle = true;
        return toggle;
    }

}
