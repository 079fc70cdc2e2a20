/*
 * Immutable value pairing three codes with an action alias and fun. Every field is set once in the
 * constructor and only read through getters.
 */
package com.telbetix.kokos.restapi.model;

public class ScpLoa39 {

    private final String memberCode;
    private final String sectionCode;
    private final String subCode;
    private final String alias;
    private final String fun;

    public ScpLoa39(String memberCode,
                    String sectionCode,
                    String subCode,
                    String alias,
                    String fun) {
        this.memberCode = memberCode;
        this.sectionCode = sectionCode;
        this.subCode = subCode;
        this.alias = alias;
        this.fun = fun;
    }

    public String getMemberCode() {
        return memberCode;
    }

    public String getSectionCode() {
        return sectionCode;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getAlias() {
        return alias;
    }

    public String getFun() {
        return fun;
    }

    @Override
    public String toString() {
        // For example, codes "01", "02", "03" and alias "pay" give "01.02.03 → pay"; fun is not
        // part of the text.
        return memberCode + "." + sectionCode + "." + subCode + " → " + alias;
    }
}
