/*
 * Builds the JSON text of an ExecuteFunPayloadDTO by hand with one StringBuilder, in a fixed
 * order: a "fun" object, then a "context" object holding debug, locale, batchContext, user and
 * app, with app carrying rpgle, libraries and registry. Only the obj keys and the fun's P to
 * NOTIFY fields go through escapeSpecialCharacters, path values only have backslashes doubled, and
 * every other string is inserted as it is. String maps are rendered by buildMapJson as bare
 * comma-separated pairs inside braces that the caller writes. Trailing commas after loops are
 * removed afterwards.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.FunObjectDTO;
import com.telbetix.kokos.sdk.model.dto.RpgleDTO;
import com.telbetix.kokos.sdk.model.dto.SourceLibraryDTO;

import java.util.Map;

public class PayloadUtils {

    /**
     * Walks nested getters without null checks for fun, context, user, batchContext, app, registry
     * and the libraries map, so each of these must be present or a NullPointerException is thrown.
     */
    public static String serialize(ExecuteFunPayloadDTO payload) {
        var json = new StringBuilder("{");

        // Campo "fun"
        json.append("\"fun\":{");
        json.append("\"component\":\"").append(payload.getFun().getComponent()).append("\",");
        json.append("\"service\":\"").append(payload.getFun().getService()).append("\",");
        json.append("\"function\":\"").append(payload.getFun().getFunction()).append("\",");
        // Maps i from 1 to 6 onto getObj1 through getObj6; each object must be non-null, and only
        // its k value is escaped while t and p are inserted unchanged.
        for (int i = 1; i <= 6; i++) {
            FunObjectDTO obj;
            switch (i) {
                case 1 -> obj = payload.getFun().getObj1();
                case 2 -> obj = payload.getFun().getObj2();
                case 3 -> obj = payload.getFun().getObj3();
                case 4 -> obj = payload.getFun().getObj4();
                case 5 -> obj = payload.getFun().getObj5();
                case 6 -> obj = payload.getFun().getObj6();
                default -> obj = null;
            }
            json.append("\"obj").append(i).append("\":{")
                    .append("\"t\":\"").append(obj.getT()).append("\",")
                    .append("\"p\":\"").append(obj.getP()).append("\",")
                    .append("\"k\":\"").append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(obj.getK()))).append("\"")
                    .append("},");
        }
        // Each escaped result is turned back into text with new String before being quoted.
        json.append("\"P\":\"").append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getP()))).append("\",");
        json.append("\"INPUT\":\"").append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getINPUT()))).append("\",");
        json.append("\"SG\":\"").append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getSG()))).append("\",");
        json.append("\"SS\":\"").append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getSS()))).append("\",");
        json.append("\"G\":\"").append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getG()))).append("\",");
        json.append("\"CRO\":\"").append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getCRO()))).append("\",");
        json.append("\"NOTIFY\":\"").append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getNOTIFY()))).append("\"");
        // The comma is there because "context" follows as the second top-level member.
        json.append("},");

        String device = payload.getContext().getUser().getDevice();
        String sessionId = payload.getContext().getUser().getSessionId();
        String username = payload.getContext().getUser().getUsername();
        Long expiresAt = payload.getContext().getUser().getExpiresAt();
        String app = payload.getContext().getUser().getApp();

        String batchJobId = payload.getContext().getBatchContext().getBatchJobId();
        String scheduledJobId = payload.getContext().getBatchContext().getScheduledJobId();
        int progress = payload.getContext().getBatchContext().getProgress();

        Boolean debug = payload.getContext().getDebug();

        // Campo "context"
        json.append("\"context\":{");
        // Appended unquoted, so a null Boolean becomes the JSON literal null.
        json.append("\"debug\":").append(debug).append(",");
        // A null locale is appended as the text null, giving the string "null" rather than JSON
        // null.
        json.append("\"locale\":\"").append(payload.getContext().getLocale()).append("\",");

        // Campo "batchContext"
        json.append("\"batchContext\":{");
        // Null batch ids become empty strings, unlike the user fields below, which become JSON
        // null.
        json.append("\"batchJobId\":").append(batchJobId != null ? "\"" + batchJobId + "\"" : "\"\"").append(",");
        json.append("\"scheduledJobId\":").append(scheduledJobId != null ? "\"" + scheduledJobId + "\"" : "\"\"").append(",");
        json.append("\"progress\":").append(progress);
        json.append("},");

        // Campo "user"
        json.append("\"user\":{");
        json.append("\"sessionId\":").append(sessionId != null ? "\"" + sessionId + "\"" : "null").append(",");
        json.append("\"username\":").append(username != null ? "\"" + username + "\"" : "null").append(",");
        json.append("\"app\":").append(app != null ? "\"" + app + "\"" : "null").append(",");
        json.append("\"device\":").append(device != null ? "\"" + device + "\"" : "null").append(",");
        // Unquoted number; a null Long gives the literal null.
        json.append("\"expiresAt\":").append(expiresAt).append(",");
        // The braces are always written, so a null or empty properties map gives {}.
        json.append("\"properties\":{");
        if (payload.getContext().getUser().getProperties() != null) {
            json.append(buildMapJson(payload.getContext().getUser().getProperties()));
        }
        json.append("}");
        json.append("},");

        // Campo "app"
        json.append("\"app\":{");
        // Appended unquoted as a literal value.
        json.append("\"develop\":").append(payload.getContext().getApp().getDevelop()).append(",");

        // Campo "rpgle"
        RpgleDTO rpgle = payload.getContext().getApp().getRpgle();
        // With no rpgle the key is left out entirely; with rpgle but a null basePathFunStatistics
        // it is written as {}.
        if (rpgle != null) {
            json.append("\"rpgle\":{");
            String basePathFunStatistics = rpgle.getBasePathFunStatistics();
            if (basePathFunStatistics != null) {
                // Doubling backslashes keeps a path such as C:\data valid as the JSON string
                // C:\\data.
                json.append("\"basePathFunStatistics\":\"").append(basePathFunStatistics.replace("\\", "\\\\")).append("\"");
            }
            json.append("},");
        }

        // Campo "libraries"
        json.append("\"libraries\":{");
        // Each entry becomes "name":{"path":"..."}, in the map's iteration order; the key itself
        // is not escaped.
        for (Map.Entry<String, SourceLibraryDTO> entry : payload.getContext().getApp().getLibraries().entrySet()) {
            json.append("\"").append(entry.getKey()).append("\":{");
            json.append("\"path\":\"").append(entry.getValue().getPath().replace("\\", "\\\\")).append("\"");
            json.append("},");
        }
        // The last comma is removed only when at least one entry was written; an empty map gives
        // {}.
        if (!payload.getContext().getApp().getLibraries().isEmpty()) {
            json.deleteCharAt(json.length() - 1); // Remove last ","
        }
        json.append("},");

        // Campo "registry"
        json.append("\"registry\":{");
        // Each registry map is wrapped in its own braces here; buildMapJson supplies only the
        // pairs.
        json.append("\"handlers\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getHandlers()));
        json.append("},");
        json.append("\"services\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getServices()));
        json.append("},");
        json.append("\"authorizations\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getAuthorizations()));
        json.append("},");
        json.append("\"aliases\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getAliases()));
        json.append("},");
        json.append("\"entities\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getEntities()));
        json.append("},");
        json.append("\"rpgProgramsAliases\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getRpgProgramsAliases()));
        json.append("},");
        // The default handler is quoted without escaping, and a null one becomes "null"; no comma
        // follows registry because it is the last member of app.
        json.append("\"defaultHandler\":\"");
        json.append(payload.getContext().getApp().getRegistry().getDefaultHandler());
        json.append("\"");
        json.append("}");

        json.append("}"); // Close "app"
        json.append("}"); // Close "context"
        json.append("}"); // Close "payload"

        return json.toString();
    }

    /**
     * For {a=1, b=2} this returns "a":"1","b":"2" in the map's iteration order, and an empty map
     * returns an empty string so the caller's braces form {}; keys and values are not escaped.
     */
    private static String buildMapJson(Map<String, String> map) {
        if (map.isEmpty()) return "";
        var mapJson = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            mapJson.append("\"").append(entry.getKey()).append("\":\"").append(entry.getValue()).append("\",");
        }
        mapJson.deleteCharAt(mapJson.length() - 1); // Remove last ","
        return mapJson.toString();
    }
}
