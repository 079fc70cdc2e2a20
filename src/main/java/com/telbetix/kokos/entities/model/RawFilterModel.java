/*
 * Raw filter rule kept as text: fromString scans a string for Oav(...) Ope(...) Val(...) groups
 * and stores their contents unconverted, for FilterModel.fromRawFilters to type later. Each rule's
 * logical operator starts as AND.
 */
package com.telbetix.kokos.entities.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RawFilterModel {

    /**
     * Each group is lazy and ends at its first closing parenthesis, and the three parts must be
     * separated by exactly one space.
     */
    public static final String REGEX = "Oav\\((.*?)\\) Ope\\((.*?)\\) Val\\((.*?)\\)";
    private String oav;

    private String operator;

    private String value;

    private String logicalOperator = FilterModel.LogicalOperator.AND.value;

    public RawFilterModel() {
    }

    public RawFilterModel(String oav, String operator, String value) {
        this.oav = oav;
        this.operator = operator;
        this.value = value;
    }

    public static List<RawFilterModel> fromString(String stringFilter) throws Exception {
        // Matching ignores case, so "OAV(a) OPE(=) VAL(1)" is accepted; text between groups is
        // skipped, and a string with no group yields an empty list.
        Pattern p = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);
        List<RawFilterModel> filters = new ArrayList<>();
        Matcher m = p.matcher(stringFilter);
        while (m.find()) {
            RawFilterModel fm = new RawFilterModel();
            fm.setOav(m.group(1));
            fm.setOperator(m.group(2));
            fm.setValue(m.group(3));
            // Set AND condition as default
            fm.setLogicalOperator(FilterModel.LogicalOperator.AND.value);
            filters.add(fm);
        }
        return filters;
    }


    public String getOav() {
        return oav;
    }

    public void setOav(String oav) {
        this.oav = oav;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }
}
