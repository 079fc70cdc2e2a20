/*
 * Reads sort keys from text such as Oav(A) Order(X) and returns them in the order they appear.
 * Each key may have an optional direction.
 */
package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.entity.model.query.enums.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderByModel {

    public static final String ORDER_BY = "ORDER_BY";
    /**
     * Group 1 is the OAV, and the lazy match stops at the first ")". Group 2 is null when there is
     * no Order(...) part. The pattern is compiled case-insensitive.
     */
    private static final String ORDER_BY_EXPRESSION = "Oav\\((.*?)\\)(?: Order\\((.*?)\\))?";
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
        Pattern p = Pattern.compile(ORDER_BY_EXPRESSION, Pattern.CASE_INSENSITIVE);

        List<OrderByModel> orderByList = new ArrayList<>();

        Matcher m = p.matcher(input);

        // Each find moves forward through the input. For example, "Oav(A) Order(ASC) Oav(B)" gives
        // A with an order set and B with a null order.
        while(m.find()){
            OrderByModel ob = new OrderByModel();
            ob.setOav(m.group(1));

            if(m.group(2) != null){
                // Enum valueOf needs the exact constant name and throws IllegalArgumentException
                // if no constant has that name.
                ob.setOrder(Order.valueOf(m.group(2)));
            }

            orderByList.add(ob);
        }

        return orderByList;
    }
}
