/*
 * Builds a new TelbetixObject from the attributes of one start element. Each recognised
 * attribute's value goes to its matching setter, and any other attribute is ignored.
 */
package com.telbetix.kokos.utils.xml.tree;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;

import java.util.Iterator;
import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

public class XMLToTelbetixObject implements Function<StartElement, TelbetixObject> {

    public static final String TIPO_ATTR_NAME = "Tipo";
    public static final String PARAMETRO_ATTR_NAME = "Parametro";
    public static final String CODICE_ATTR_NAME = "Codice";
    public static final String TESTO_ATTR_NAME = "Testo";
    public static final String EXEC_ATTR_NAME = "Exec";
    public static final String LEAF_ATTR_NAME = "Leaf";
    public static final String I_ATTR_NAME = "i";
    public static final String TYPE_TREE = "Type_Tree";

    @Override
    public TelbetixObject apply(StartElement element) {
        // The one-argument form passes an empty parentType. Both forms build the same result from
        // the same attributes.
        return apply(element, "");
    }

    /**
     * Suppresses the unchecked-conversion warning on the attribute iterator.
     */
    @SuppressWarnings("unchecked")
    public TelbetixObject apply(StartElement element, String parentType) {
        TelbetixObject telbetixObj = new TelbetixObject();
        for (Iterator<Attribute> iterator = element.getAttributes(); iterator.hasNext(); ) {
            Attribute attribute = iterator.next();
            QName name = attribute.getName();
            String localPart = name.getLocalPart();
            String value = attribute.getValue();
            // These names are compared as QNames with no namespace, so they match only unprefixed
            // attributes with exactly this case. For example, Codice="A1" sets the code, while
            // codice="A1" is ignored.
            if (name.equals(new QName(TIPO_ATTR_NAME))) {
                telbetixObj.setType(value);
            } else if (name.equals(new QName(PARAMETRO_ATTR_NAME))) {
                telbetixObj.setParameter(value);
            } else if (name.equals(new QName(CODICE_ATTR_NAME))) {
                telbetixObj.setCode(value);
            } else if (name.equals(new QName(EXEC_ATTR_NAME))) {
                telbetixObj.setExec(value);
            } else if (name.equals(new QName(LEAF_ATTR_NAME))) {
                telbetixObj.setLeaf(value);
            } else if (name.equals(new QName(TESTO_ATTR_NAME))) {
                telbetixObj.setText(value);
            } else if (localPart.equalsIgnoreCase(I_ATTR_NAME)) {
                telbetixObj.setI(value);
            }
        }

        return telbetixObj;
    }
}
