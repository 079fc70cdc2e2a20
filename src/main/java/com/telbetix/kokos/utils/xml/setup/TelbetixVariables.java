/*
 * Holds five separate lists of expression strings (com, ssc, sec, sch, loo), which
 * XMLToSetupVariables fills from SetVar attributes and merge combines across instances. Each list
 * starts as null and becomes an empty LinkedList the first time its getter runs, so getters never
 * return null and callers add straight to the returned live list. Setters store the given
 * reference as is. toString and toHtmlFormattedString read the fields directly, so they never
 * create lists.
 */
package com.telbetix.kokos.utils.xml.setup;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class TelbetixVariables implements Serializable {

    private static final long serialVersionUID = 1;

    private List<String> comExpressions = null;
    private List<String> sscExpressions = null;
    private List<String> secExpressions = null;
    private List<String> schExpressions = null;
    private List<String> looExpressions = null;

    /**
     * A null field, whether never set or set to null through the setter, is replaced here by a new
     * empty list; the same list is then returned on later calls until a setter replaces it.
     */
    public List<String> getComExpressions() {
        if (null == comExpressions) {
            comExpressions = new LinkedList<>();
        }
        return comExpressions;
    }

    public void setComExpressions(List<String> comExpressions) {
        this.comExpressions = comExpressions;
    }

    public List<String> getSscExpressions() {
        if (null == sscExpressions) {
            sscExpressions = new LinkedList<>();
        }
        return sscExpressions;
    }

    public void setSscExpressions(List<String> sscExpressions) {
        this.sscExpressions = sscExpressions;
    }

    public List<String> getSecExpressions() {
        if (null == secExpressions) {
            secExpressions = new LinkedList<>();
        }
        return secExpressions;
    }

    public void setSecExpressions(List<String> secExpressions) {
        this.secExpressions = secExpressions;
    }

    public List<String> getSchExpressions() {
        if (null == schExpressions) {
            schExpressions = new LinkedList<>();
        }
        return schExpressions;
    }

    public void setSchExpressions(List<String> schExpressions) {
        this.schExpressions = schExpressions;
    }

    public List<String> getLooExpressions() {
        if (null == looExpressions) {
            looExpressions = new LinkedList<>();
        }
        return looExpressions;
    }

    public void setLooExpressions(List<String> looExpressions) {
        this.looExpressions = looExpressions;
    }

    /**
     * Goes through the getters, so it creates every list still null; it is true only when all five
     * lists have no elements.
     */
    public boolean isEmpty() {
        return getLooExpressions().isEmpty() && getSscExpressions().isEmpty() && getSecExpressions().isEmpty() && getSchExpressions().isEmpty() && getComExpressions().isEmpty();
    }

    @Override
    public String toString() {
        // Lists never created print as null rather than [], because the fields are read directly.
        return "SetupVariables{" +
                "looExpressions=" + looExpressions +
                ", sscExpressions=" + sscExpressions +
                ", secExpressions=" + secExpressions +
                ", schExpressions=" + schExpressions +
                ", comExpressions=" + comExpressions +
                '}';
    }

    /**
     * Emits one bold-labelled line per non-empty list in the order loo, ssc, sec, sch, com,
     * skipping null and empty lists; with all five empty the result is an empty string.
     */
    public String toHtmlFormattedString() {
        StringBuilder sb = new StringBuilder();
        if (looExpressions != null && !looExpressions.isEmpty()) {
            sb.append("<b>").append("looExpressions").append("</b>: ").append(looExpressions).append("<br/>");
        }
        if (sscExpressions != null && !sscExpressions.isEmpty()) {
            sb.append("<b>").append("sscExpressions").append("</b>: ").append(sscExpressions).append("<br/>");
        }
        if (secExpressions != null && !secExpressions.isEmpty()) {
            sb.append("<b>").append("secExpressions").append("</b>: ").append(secExpressions).append("<br/>");
        }
        if (schExpressions != null && !schExpressions.isEmpty()) {
            sb.append("<b>").append("schExpressions").append("</b>: ").append(schExpressions).append("<br/>");
        }
        if (comExpressions != null && !comExpressions.isEmpty()) {
            sb.append("<b>").append("comExpressions").append("</b>: ").append(comExpressions).append("<br/>");
        }
        return sb.toString();
    }

    /**
     * Appends the argument's lists onto this instance's lists, keeping order and duplicates; e.g.
     * com [a] merged with com [a, b] gives [a, a, b]. As a side effect, the argument's getters
     * create any of its lists that are null.
     */
    public void merge(TelbetixVariables telbetixVariables) {
        getComExpressions().addAll(telbetixVariables.getComExpressions());
        getSscExpressions().addAll(telbetixVariables.getSscExpressions());
        getSecExpressions().addAll(telbetixVariables.getSecExpressions());
        getSchExpressions().addAll(telbetixVariables.getSchExpressions());
        getLooExpressions().addAll(telbetixVariables.getLooExpressions());
    }
}
