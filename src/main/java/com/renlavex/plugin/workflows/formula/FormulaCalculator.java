package com.renlavex.plugin.workflows.formula;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.exemplar.exception.FormatMismatchException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.expressionevaluator.ExpressionEvaluator;
import com.renlavex.sapioutils.shared.expressionevaluator.Parser;
import com.renlavex.sapioutils.shared.expressionevaluator.Rule;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldsetting.FormulaOptionKeyTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This manager provides methods for parsing formula segments and performing
 * calculations in order to update formula fields. Formulas can use IF, THEN and
 * ELSE keywords, which are converted into arithmetic expressions before being
 * evaluated.
 * <p>
 * NUMBER OF SAMPLES - NUMBER OF SAMPLES defines an integer value of the number
 * of attached samples. Sequence is case sensitive. 
 * <p>
 * AVERAGE CONCENTRATION - AVERAGE CONCENTRATION defines the
 * average concentration value of all attached samples for the task. This keyword
 * is case sensitive. If a sample does not have a concentration value, it will not be included in the
 * average. If no sample on a task has a concentration value, an error will be thrown.
 */
public class FormulaCalculator extends ManagerBase {

  /**
   * Samples are loaded once per calculator and reused by later definitions and calls; a new
   * instance is needed to see changed attachments.
   */
  private List<DataRecord> samples;
  /**
   * The whitespace patterns accept the keyword with or without spaces between words, since
   * matches() must cover the whole formula text.
   */
  private Pattern NUMBER_OF_SAMPLES = Pattern.compile("\\s*NUMBER\\s*OF\\s*SAMPLES\\s*");
  private Pattern AVERAGE_CONCENTRATION = Pattern.compile("\\s*AVERAGE\\s*CONCENTRATION\\s*");

  public FormulaCalculator(ManagerContext context) {
    setManagerContext(context);
  }

  /**
   * Convenience method that reads the task option value for the given tag class from
   * the ActiveTask's options. Then calls updateFormulaFields with that option value.
   *
   * @param activeTask         ActiveTask whose task options are read
   * @param formulaTasksKeyTag tag class used for looking up the task's formula option
   * @param skipNonBlank       boolean which, when set to true, will not attempt
   *                           calculations for a formulaField which is populated. Set to false if
   *                           you want to force the fields to be recalculated.
   * @return True
   * @throws NumberFormatException NumberFormatException
   * @throws Exception             Exception
   */
  public boolean updateFormulaFields(ActiveTask activeTask, Class<? extends AbstractTag> formulaTasksKeyTag,
      boolean skipNonBlank)
      throws NumberFormatException, Exception {
    String formulaFieldJson = TagUtilities.getTaskOptionValue(formulaTasksKeyTag, activeTask.getTask().getTaskOptions());
    return updateFormulaFields(activeTask, formulaFieldJson, skipNonBlank);
  }

  /**
   * Convenience method that reads the task option value for the given TaskKey from
   * the ActiveTask's options. Then calls updateFormulaFields with that option value.
   *
   * @param activeTask   ActiveTask whose task options are read
   * @param taskKey      TaskKey used for searching the task's options for formula fields
   * @param skipNonBlank boolean which, when set to true, will not attempt
   *                     calculations for a formulaField which is populated. Set to false if
   *                     you want to force the fields to be recalculated.
   * @return True
   * @throws NumberFormatException NumberFormatException
   * @throws Exception             Exception
   */
  public boolean updateFormulaFields(ActiveTask activeTask, TaskKey taskKey, boolean skipNonBlank)
      throws NumberFormatException, Exception {
    String formulaFieldJson = TagUtilities.getTaskOptionValue(taskKey, activeTask.getTask().getTaskOptions());
    return updateFormulaFields(activeTask, formulaFieldJson, skipNonBlank);
  }

  /**
   * Extracts formula definitions from the task option value in order to
   * update the manager's active task formula fields. Each definition assigns a
   * value to one of the variables a-z, which can then be used by later
   * definitions and by the rule derived data fields.
   *
   * @param task             ActiveTask of the call; samples, field names and attached records
   *                         are read from the manager's active task
   * @param formulaFieldJson task option value holding the formula definitions
   * @param skipNonBlank     boolean which, when set to true, will not attempt
   *                         calculations for a formulaField which is populated. Set to false if
   *                         you want to force the fields to be recalculated.
   * @return True
   * @throws NumberFormatException NumberFormatException
   * @throws Exception             Exception
   */
  public boolean updateFormulaFields(ActiveTask task, String formulaFieldJson,
      boolean skipNonBlank)
      throws NumberFormatException, Exception {

    TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
    /*
     * Initialize double for equations. 26 corresponds to the letters of the
     * alphabet (Java uses ASCII for characters).
     */
    Double[] formulaVariable = new Double[26];
    // A blank option skips all definitions, leaving every variable null before the rule derived
    // fields are evaluated.
    if (StringUtils.isNotBlank(formulaFieldJson)) {
      List<String> errors = new ArrayList<>();
      Matcher matcher = FormulaOptionKeyTag.FORMULA_TASK_OPTION_VALUE.getRegex().matcher(formulaFieldJson);
      while (matcher.find()) {
        // Group 2 holds the formula text and group 1 the variable letter; definitions are read in
        // order, so a variable must be defined before a later formula uses it.
        String formulaString = matcher.group(2);
        double value;
        if (NUMBER_OF_SAMPLES.matcher(formulaString).matches()) {
          if (samples == null) {
            samples = taskUtils.getSamplesFromTask(activeTask);
          }
          value = samples.size();
        } else if (AVERAGE_CONCENTRATION.matcher(formulaString).matches()) {
          if (samples == null) {
            samples = taskUtils.getSamplesFromTask(activeTask);
          }
          @SuppressWarnings("unchecked")
          List<Object> concentrationVals = dataRecordManager.getValueList(samples, "Concentration", user);
          double conVal = 0;
          int valCount = 0;
          // The value list is read by index, so it must stay aligned with the samples list;
          // samples without a concentration are warned about and left out of the average.
          for (int i = 0; i < samples.size(); i++) {
            Double sampleConc = (Double) concentrationVals.get(i);
            if (sampleConc != null) {
              conVal += sampleConc;
              valCount++;
            } else {
              displayWarning("Sample '" + samples.get(i).getName(user) + "' has no concentration value.");
            }
          }
          // With no concentrations the division would give NaN, so an error is thrown instead.
          if (valCount == 0) {
            throw new WorkflowException("FORMULA AVERAGE CONCENTRATION requires attached samples with concentration values.");
          }
          // Example: concentrations 2.0, null and 4.0 give 6.0 / 2 = 3.0.
          value = conVal / valCount;
        } else {
          /*
           * evaluate formulaString with evaluateFormula() located towards end of class
           * > returns Double value of the evaluated formula
           */
          value = evaluateFormula(formulaString, matcher, formulaVariable);
        }
        char formulaName = matcher.group(1).charAt(0);

        /* ASCII 97 = 'a' */
        int charValue = formulaName - 97;
        // A later definition of the same letter overwrites the earlier value.
        formulaVariable[charValue] = value;
      }

      if (!errors.isEmpty()) {
        throw new WorkflowException("FORMULA task option error:\r\n" + StringUtils.join(errors, "\r\n"));
      }
    }
    ExpressionEvaluator expEval = new ExpressionEvaluator(managerContext);

    // Get field names for ActiveTask & the DataRecords from the ActiveTask
    List<String> fieldName = activeTask.getDataFieldNameList(user);
    // The attached records are stored in the inherited dataRecordList field before the rule
    // derived fields are filled.
    dataRecordList = activeTask.getAttachedDataRecords(user);
    /* Populates formula fields with the formulaVariable values */
    expEval.evaluateRuleDerivedDataFields(dataRecordList, fieldName, formulaVariable, skipNonBlank);
    return true;
  }

  /*
   * Converts IF, THEN and ELSE statements into an arithmetic expression where
   * each condition is multiplied with its result and the branches are summed.
   */
  private String convertLogicalStatements(String rule) {
    // Keywords are recognised only as whole space-separated terms, so "IF(" or "THEN;" are not
    // detected.
    String[] ruleTerms = rule.split(" ");
    StringBuilder ruleAsBooleanExpression = new StringBuilder();
    Set<String> logicalWords = new HashSet<String>();
    logicalWords.add("IF");
    logicalWords.add("ELSE IF");
    logicalWords.add("ELSE");
    logicalWords.add("THEN");
    Set<String> logicalRulePreviousIfStatements = new HashSet<String>();
    // Check string for keywords
    int i = 0;
    while (i < ruleTerms.length) {

      if (logicalWords.contains(ruleTerms[i])) {
        StringBuilder currentRuleStatement = new StringBuilder();
        int j = i + 1;
        // Example: "IF a>1 THEN 5 ELSE 7" becomes " ((a>1)*5)+((!(a>1))*7)", so the true condition
        // multiplies its branch and the other branches become zero.
        if (ruleTerms[i].equals("IF")) {
          while (j < ruleTerms.length) {
            if (ruleTerms[j].equals("THEN")) {
              break;
            } else {
              // Each new IF clears the remembered conditions, so a following ELSE negates only the
              // conditions of its own chain.
              logicalRulePreviousIfStatements = new HashSet<String>();
              currentRuleStatement.append(ruleTerms[j]);
              j++;
            }
          }
          i = j;
          ruleAsBooleanExpression.append(" ((" + currentRuleStatement.toString() + ")");
          logicalRulePreviousIfStatements.add(currentRuleStatement.toString());
        } else if (ruleTerms[i].equals("THEN")) {
          while (j < ruleTerms.length) {
            if (ruleTerms[j].equals("IF")) {
              break;
            } else if (ruleTerms[j].equals("ELSE")) {
              break;
            } else {
              currentRuleStatement.append(ruleTerms[j]);
              j++;
            }
          }
          i = j;
          // Text after the first ';' belongs to later statements, so the closing bracket goes
          // before it and the rest is copied unchanged.
          if (currentRuleStatement.toString().contains(";")) {
            String currentRuleStatementString = currentRuleStatement.toString();
            int numberOfCharactersInCurrentRuleStatement = currentRuleStatementString.length();
            for (int k = 0; k < numberOfCharactersInCurrentRuleStatement; k++) {
              if (currentRuleStatementString.charAt(k) == ';') {
                ruleAsBooleanExpression.append("*" + currentRuleStatementString.substring(0, k) + ")");
                ruleAsBooleanExpression.append(currentRuleStatementString.substring(k));
                break;
              }

            }
          } else {
            ruleAsBooleanExpression.append("*" + currentRuleStatement.toString() + ")");
          }
        } else if (ruleTerms[i].equals("ELSE")) {
          // ELSE IF adds its condition ANDed with the negation of every earlier condition, so at
          // most one branch contributes.
          if (j < ruleTerms.length && ruleTerms[j].equals("IF")) {
            j++;
            while (j < ruleTerms.length) {
              if (ruleTerms[j].equals("THEN")) {
                break;
              } else {
                currentRuleStatement.append(ruleTerms[j]);
                j++;
              }
            }

            i = j;
            ruleAsBooleanExpression.append("+((");

            // Get size of all previous if statements

            int numberOfPreviousIfStatements = logicalRulePreviousIfStatements.size();

            for (String ifStatement : logicalRulePreviousIfStatements) {

              ruleAsBooleanExpression.append("!(" + ifStatement + ")");

              if (--numberOfPreviousIfStatements != 0) {
                ruleAsBooleanExpression.append("&");
              }
            }
            ruleAsBooleanExpression.append("&" + currentRuleStatement.toString() + ")");
            logicalRulePreviousIfStatements.add(currentRuleStatement.toString());
          } else {
            while (j < ruleTerms.length) {
              if (ruleTerms[j].equals("IF")) {
                break;
              } else {
                currentRuleStatement.append(ruleTerms[j]);
                j++;
              }
            }
            i = j;
            ruleAsBooleanExpression.append("+((");

            int numberOfPreviousIfStatements = logicalRulePreviousIfStatements.size();
            for (String ifStatement : logicalRulePreviousIfStatements) {
              ruleAsBooleanExpression.append("!(" + ifStatement + ")");

              if (--numberOfPreviousIfStatements != 0) {
                ruleAsBooleanExpression.append("&");
              }
            }

            ruleAsBooleanExpression.append(")");
            if (currentRuleStatement.toString().contains(";")) {

              String currentRuleStatementString = currentRuleStatement.toString();
              int numberOfCharactersInCurrentRuleStatement = currentRuleStatementString.length();
              for (int k = 0; k < numberOfCharactersInCurrentRuleStatement; k++) {
                if (currentRuleStatementString.charAt(k) == ';') {
                  ruleAsBooleanExpression.append("*" + currentRuleStatementString.substring(0, k) + ")");
                  ruleAsBooleanExpression.append(currentRuleStatementString.substring(k));
                  break;
                }

              }
            } else {
              ruleAsBooleanExpression.append("*" + currentRuleStatement.toString() + ")");
            }
          }
        }
      } else {
        ruleAsBooleanExpression.append(" " + ruleTerms[i]);
        i++;
      }
    }
    return ruleAsBooleanExpression.toString();
  }

  /*
   * Evaluates a formula: converts its logical statements, substitutes the
   * values of previously defined variables and parses each ';'-separated
   * statement, returning the value of the last one.
   */
  private Double evaluateFormula(String ruleTemplate, Matcher matcher,
      Double[] formulaVariable) throws NumberFormatException, Exception {
    /*
     * Convert rules with If, Else If, and Else statements to mathematical
     * structure which is calculated.
     */
    String temporaryRuleContainingEquationCalculator = convertLogicalStatements(ruleTemplate);
    // Every letter left after the conversion counts as a variable a-z.
    for (char var : temporaryRuleContainingEquationCalculator.toCharArray()) {
      if (Character.isLetter(var)) {
        // Fetch value of the previously calculated variable
        int charValue = var - 97;
        if (formulaVariable[charValue] == null) {
          throw new FormatMismatchException("Variable " + var + " has not yet been defined!");
        }
        // Replace all occurrences of variable
        temporaryRuleContainingEquationCalculator = temporaryRuleContainingEquationCalculator.replaceAll(
            Character.toString(var), Double.toString(formulaVariable[charValue]));
      }
    }
    Rule rule = new Rule(temporaryRuleContainingEquationCalculator);
    Double value = null;
    Parser prs = new Parser(dataRecord, dataMgmtServer, user, pluginLogger);
    String ruleStrings = rule.toString();
    // Each ';' statement is parsed in turn, and only the value of the last one is returned.
    String[] rules = ruleStrings.split(";");

    for (String ruleString : rules) {
      prs.setExpression(ruleString);
      prs.initExprCharacter();
      prs.initPosition();
      // The parser result is read as a double; text that is not a number throws
      // NumberFormatException.
      value = Double.parseDouble(prs.parse());
    }
    return value;
  }

}
