package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.as400proxy.model.ExuSetupFieldData;
import com.telbetix.kokos.as400proxy.model.ExuSetupPayload;

import java.util.Map;

/**
 * Builds a Griglia element with one self-closing Colonna per field, in map order.
 */
public class XMLTelbetixUpdateExuSetupProducer {

    public String generateXML(ExuSetupPayload payload) {
        StringBuilder xml = new StringBuilder();
        xml.append("<Griglia>");
        for (Map.Entry<String, ExuSetupFieldData> entry : payload.getData().getFields().entrySet()) {
            String id = entry.getKey();
            xml.append("<Colonna")
                    .append(" Cod=\"").append(escapeAttribute(id)).append("\"")
                    .append(" Lun=\"").append(escapeAttribute(entry.getValue().getLun())).append("\"")
                    .append(" IO=\"").append(entry.getValue().getIO()).append("\"")
                    .append(" Ogg=\"").append(escapeAttribute(entry.getValue().getObj())).append("\"");
            // Cmp appears only when SHAPE was given; an empty shape still writes Cmp="".
            if (entry.getValue().getCmp() != null)
                xml.append(" Cmp=\"").append(escapeAttribute(entry.getValue().getCmp())).append("\"");
            xml.append(" />");
        }
        xml.append("</Griglia>");
        return xml.toString();
    }

    // Escapes characters that would break out of an XML attribute value
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first, or the entities added after it would be escaped
        // twice; for example, "<" would end up as "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
