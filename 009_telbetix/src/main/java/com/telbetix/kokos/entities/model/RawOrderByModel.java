/*
 * Parses sort text into raw sort entries by finding every "Oav(...)" group, each optionally
 * followed by " Order(...)", with a case-insensitive regex; the order text stays a plain string,
 * or null when absent.
 */
package com.telbetix.kokos.entities.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Raw sort model for entity selection input, parsed from
 * `Oav(<OAV>) Order(<ORDER>)`, where the order part is optional<br>
 */
public class RawOrderByModel {

    /**
     * The order part must follow the OAV group after a single space; with "Oav(X)Order(DESC)" the
     * optional group does not match and the order stays null.
     */
    public static final String REGEX = "Oav\\((.*?)\\)(?: Order\\((.*?)\\))?";

    private String oav;
    private String order;

    public static List<RawOrderByModel> fromString(String stringOrderBy) throws Exception {
        Pattern p = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);
        List<RawOrderByModel> orderByList = new ArrayList<>();

        Matcher m = p.matcher(stringOrderBy);
        while (m.find()) {
            RawOrderByModel ob = new RawOrderByModel();
            ob.setOav(m.group(1));
            // group(2) is null when the optional part is absent, so "Oav(NAME) Order(DESC)
            // Oav(AGE)" gives NAME with "DESC" and AGE with null.
            if (m.group(2) != null) {
                ob.setOrder(m.group(2));
            }
            orderByList.add(ob);
        }

        return orderByList;
    }

    public String getOav() {
        return oav;
    }

    public void setOav(String oav) {
        this.oav = oav;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getOrder() {
        return order;
    }
}
