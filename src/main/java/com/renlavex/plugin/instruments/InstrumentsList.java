/*
 * Supplies the choice list for a selection field that carries an instrument marker. shouldRun
 * resolves an instrument type from that marker and stores it in instrumentType, and run then reads
 * that field, so shouldRun must succeed first on the same instance. getInstrumentNames runs a
 * custom report over Instrument records, narrowed by type and the user's lab location, and returns
 * the distinct names in sorted order.
 */
package com.renlavex.plugin.instruments;

import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.api.report.ReportField;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.report.CustomReportUtil;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.LocationManager;
import com.renlavex.tags.selectionlist.InstrumentTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin to retrieve current active instruments from the Instrument table that
 * match a given type. Also matches on the user's lab location if one is set.
 * Returns a list of InstrumentName results, sorted
 * alphabetically by AlphaIntegerStringComparator.ALPHA_INTEGER.
 */
public class InstrumentsList extends DefaultGenericPlugin {

    /**
     * Set by shouldRun. When it is null or blank, getInstrumentNames adds no type condition and
     * lists instruments of every type.
     */
    private String instrumentType = null;

    public InstrumentsList() {
        setSelectionDataField(true);
        setPluginFeatureId(SapioFoundationsLicense.Instrumentation.getLicenseName());
    }

    @Override
    public boolean shouldRun() throws Exception {//NOPMD
        if (StringUtils.isAnyBlank(dataTypeName, dataFieldName)) {
            return false;
        }
        DataTypeDefinition dtDef = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(dataTypeName);
        if (dtDef == null) {
            return false;
        }
        VeloxFieldDefinition<?> fieldDef = dtDef.getVeloxFieldDefinition(dataFieldName, user);
        if (fieldDef == null) {
            return false;
        }
        // Null or whitespace-only text becomes an empty string, so the regex matchers below never
        // receive null.
        String tag = StringUtils.defaultIfBlank(StringUtils.trim(fieldDef.getTag()), "");// NOPMD Needs to handle null, so no defaulting externally
        String description = StringUtils.defaultIfBlank(StringUtils.trim(fieldDef.getDescription()), "");
        
        Matcher matcher = InstrumentTag.INSTRUMENT_TAG.getRegex().matcher(description);
        // The description wins when both carry a marker, and the tag is read only if the
        // description does not fully match.
        if (!matcher.matches()) { // check the description string first
            matcher = InstrumentTag.INSTRUMENT_TAG.getRegex().matcher(tag);// if not in the description string, check the tag string 
            if (!matcher.matches()) {
                return false;
            }
        }

        String instrumentTagValue = matcher.group(1);

        // A map-to value names another field of the current record, and the type becomes prefix +
        // that field's value + postfix. For example, prefix "HT-", field value "Sequencer" and no
        // postfix give "HT-Sequencer".
        Matcher mapToMatcher = InstrumentTag.INSTRUMENT_MAP_TO.getRegex().matcher(instrumentTagValue);
        boolean mapToMatches = mapToMatcher.matches();
        if (mapToMatches) {
            String mapToPrefix = mapToMatcher.group(1);
            String mapToInstrTypeField = mapToMatcher.group(2);
            String mapToPostFix = mapToMatcher.group(3);
            
            // Throw an error if dataRecord is null
            if (dataRecord == null) {
                throw new Exception("DataRecord is null, unable to get instrument type from field: " + mapToInstrTypeField);
            }
            
            // The optional prefix and postfix groups are null when absent, and blanking them keeps
            // the word "null" out of the joined type.
            mapToPrefix = (mapToPrefix == null) ? "" : mapToPrefix;
            mapToPostFix = (mapToPostFix == null) ? "" : mapToPostFix;
            
            instrumentType = mapToPrefix + dataRecord.getValue(mapToInstrTypeField, user) + mapToPostFix;
        } else {
            instrumentType = instrumentTagValue;
        }

        return true;
    }

    @Override
    public PluginResult run() throws Exception {
        List<Object> instrumentList = new ArrayList<>();
        // A blank location drops the location condition in getInstrumentNames.
        String location = new LocationManager(managerContext).getUserLocation();
        instrumentList.addAll(getInstrumentNames(instrumentType, location));
        return new PluginResult(instrumentList);
    }

    private List<String> getInstrumentNames(String instrumentType, String labLocation) throws RemoteException, ServerException {
        // Replaces the inherited customReport field. The first term always requires IsActive to be
        // 1, and the type and location terms are joined onto it only when their values are
        // non-blank.
        customReport = new CustomReport();
        ReportColumn nameCol = customReport.addColumn("Instrument", "InstrumentName");
        ReportTerm activeTerm = customReport.addTerm(new ReportField("Instrument", "IsActive"), 2, "1");
        ReportTerm rootTerm = activeTerm;
        if (StringUtils.isNotBlank(instrumentType)) {
            rootTerm = customReport.combineTerms(rootTerm, 4, 
                    customReport.addTerm(new ReportField("Instrument", "InstrumentType"), 2, instrumentType));
        }
        if (StringUtils.isNotBlank(labLocation)) {
            rootTerm = customReport.combineTerms(rootTerm, 4, 
                    customReport.addTerm(new ReportField("Instrument", "LabLocation"), 2, labLocation));
        }
        // The report result is stored back into customReport before the name column is read from
        // it.
        customReport = dataMgmtServer.getCustomReportManager(user).runCustomReport(customReport, user);
        // The HashSet drops duplicate names shared by several instruments, then the stream sorts
        // them with the alpha-integer comparator. The raw cast lets run add the names to its
        // List<Object>.
        return (List) new HashSet<>(CustomReportUtil.getResultValueListCopy(customReport, nameCol)).stream().sorted(AlphaIntegerStringComparator.ALPHA_INTEGER).collect(Collectors.toList());
    }

}
