/*
 * Holds one sort key (attribute plus optional order) and converts lists of keys to and from the
 * text form ORDER_BY(OAV(a) ORDER(ASC);OAV(b)). parse scans the input for every OAV(...) group,
 * each with an optional ORDER(...) right after it. toFunSyntax writes the same form back, so its
 * output is readable by parse.
 */
package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.entity.model.query.enums.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderByModel {

    public static final String ORDER_BY = "ORDER_BY";

    private static final String OAV = "OAV";
    private static final String ORDER = "ORDER";

    /**
     * Lazy groups stop at the first ')', and ORDER must follow OAV(...) after exactly one space.
     */
    private static final String ORDER_BY_EXPRESSION = "OAV\\((.*?)\\)(?: ORDER\\((.*?)\\))?";
    private static final String ORDER_BY_FORMAT = "OAV(%s) ORDER(%s)";

    private String oav;
    private Order order;

    public String getOav() {
        return oav;
    }

    public void setOav(String oav) {
        this.oav = oav;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public static List<OrderByModel> parse(String input) {
        if (input == null || input.isBlank()) {
            return new ArrayList<>();
        }

        // CASE_INSENSITIVE applies only to the OAV and ORDER keywords; Order.valueOf still needs
        // the exact constant name, so any other text throws IllegalArgumentException.
        Pattern p = Pattern.compile(ORDER_BY_EXPRESSION, Pattern.CASE_INSENSITIVE);
        List<OrderByModel> orderByList = new ArrayList<>();
        Matcher m = p.matcher(input);

        // Each match adds one model; e.g. "OAV(a) ORDER(ASC);OAV(b)" gives a with ASC and b with
        // no order.
        while (m.find()) {
            OrderByModel ob = new OrderByModel();
            ob.setOav(m.group(1));
            if (m.group(2) != null) {
                ob.setOrder(Order.valueOf(m.group(2)));
            }
            orderByList.add(ob);
        }
        return orderByList;
    }

    public static String toFunSyntax(List<OrderByModel> orderByConditions) {
        if (orderByConditions == null || orderByConditions.isEmpty()) {
            return "";
        }
        List<String> orderByExpressions = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        orderByConditions.forEach(c -> {
            // An entry without an order is written without its ORDER(...) part, as parse accepts.
            String orderByExpression = c.getOrder() == null
                    ? OAV + "(" + c.getOav() + ")"
                    : ORDER_BY_FORMAT.formatted(c.getOav(), c.getOrder().name());
            orderByExpressions.add(orderByExpression);
        });

        sb.append(ORDER_BY).append("(")
                .append(String.join(";", orderByExpressions))
                .append(")");

        return sb.toString();

    }
}
