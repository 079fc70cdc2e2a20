/*
 * Fixed set of general OAVs. Each constant carries a name, a description, and a type and a
 * parameter, both of which are empty strings for every constant.
 */
package com.telbetix.kokos.entities.model;

public enum GeneralOav {
    CODE("G/12", "Code", "", ""),

    DESCRIPTION("G/40", "Description", "", "");
    private String oavName;
    private String oavDescription;
    private String type;
    private String parameter;

    GeneralOav(String oavName, String oavDescription, String type, String parameter) {
        this.oavName = oavName;
        this.oavDescription = oavDescription;
        this.type = type;
        this.parameter = parameter;
    }

    public String getOavName() {
        return oavName;
    }

    public String getOavDescription() {
        return oavDescription;
    }

    public String getType() {
        return type;
    }

    public String getParameter() {
        return parameter;
    }

}
