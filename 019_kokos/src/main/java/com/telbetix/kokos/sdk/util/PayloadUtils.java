/*
 * Builds the JSON body of a fun execution request by hand with a StringBuilder. serialize walks
 * the payload in a fixed order: first the fun block with its six objects and string fields, then
 * the context with locale, batch context, user, and app settings with libraries and registry maps.
 * Most strings go through escape, which uses Jackson's JsonStringEncoder, while object keys and
 * the free-text fun fields go through TelbetixDataStructurePrinter.escapeSpecialCharacters.
 * buildMapJson writes only the inner members of string maps, so its callers wrap the result in
 * braces.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.FunObjectDTO;
import com.telbetix.kokos.sdk.model.dto.RpgleDTO;
import com.telbetix.kokos.sdk.model.dto.SourceLibraryDTO;

import java.util.Map;

public class PayloadUtils {

    /**
     * The output has the shape
     * {"fun":{...},"context":{"locale":..,"batchContext":{...},"user":{...},"app":{...}}}, and
     * each nested object is closed with "}" plus a comma unless it is the last member of its
     * parent. The payload, its fun, context, user, batch context, app, libraries and registry are
     * all dereferenced without a null check, so they must be present.
     */
    public static String serialize(ExecuteFunPayloadDTO payload) {
        StringBuilder json = new StringBuilder();
        json.append("{");

        // Serialize fun
        json.append("\"fun\":{");
        json.append("\"component\":\"").append(escape(payload.getFun().getComponent())).append("\",");
        json.append("\"service\":\"").append(escape(payload.getFun().getService())).append("\",");
        json.append("\"function\":\"").append(escape(payload.getFun().getFunction())).append("\",");

        // Serialize objN
        for (int i = 1; i <= 6; i++) {
            FunObjectDTO obj = switch (i) {
                case 1 -> payload.getFun().getObj1();
                case 2 -> payload.getFun().getObj2();
                case 3 -> payload.getFun().getObj3();
                case 4 -> payload.getFun().getObj4();
                case 5 -> payload.getFun().getObj5();
                case 6 -> payload.getFun().getObj6();
                default -> null;
            };
            json.append("\"obj").append(i).append("\":{");
            json.append("\"t\":\"").append(escape(obj.getT())).append("\",");
            json.append("\"p\":\"").append(escape(obj.getP())).append("\",");
            json.append("\"k\":\"")
                    .append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(obj.getK())))
                    .append("\"");
            json.append("},");
        }

        // Serialize other fields
        json.append("\"P\":\"")
                .append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getP())))
                .append("\",");
        json.append("\"INPUT\":\"")
                .append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getINPUT())))
                .append("\",");
        json.append("\"SG\":\"")
                .append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getSG())))
                .append("\",");
        json.append("\"SS\":\"")
                .append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getSS())))
                .append("\",");
        json.append("\"G\":\"")
                .append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getG())))
                .append("\",");
        json.append("\"CRO\":\"")
                .append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getCRO())))
                .append("\",");
        json.append("\"NOTIFY\":\"")
                .append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getNOTIFY())))
                .append("\"");
        json.append("},");

        String device = payload.getContext().getUser().getDevice();
        String sessionId = payload.getContext().getUser().getSessionId();
        String username = payload.getContext().getUser().getUsername();
        Long expiresAt = payload.getContext().getUser().getExpiresAt();
        String app = payload.getContext().getUser().getApp();

        String batchJobId = payload.getContext().getBatchContext().getBatchJobId();
        String scheduledJobId = payload.getContext().getBatchContext().getScheduledJobId();
        int progress = payload.getContext().getBatchContext().getProgress();

        // Serialize context
        json.append("\"context\":{");
        // String.valueOf turns a null locale into the text "null", which is then written inside
        // quotes.
        json.append("\"locale\":\"").append(escape(String.valueOf(payload.getContext().getLocale()))).append("\",");

        // Serialize batchContext
        json.append("\"batchContext\":{");
        // Missing batch ids are written as empty strings, while missing user fields below are
        // written as JSON null; progress is a primitive int, so it is always a number.
        json.append("\"batchJobId\":").append(batchJobId != null ? "\"" + escape(batchJobId) + "\"" : "\"\"").append(",");
        json.append("\"scheduledJobId\":").append(scheduledJobId != null ? "\"" + escape(scheduledJobId) + "\"" : "\"\"").append(",");
        json.append("\"progress\":").append(progress);
        json.append("},");

        // Serialize user
        json.append("\"user\":{");
        json.append("\"sessionId\":").append(sessionId != null ? "\"" + escape(sessionId) + "\"" : "null").append(",");
        json.append("\"username\":").append(username != null ? "\"" + escape(username) + "\"" : "null").append(",");
        json.append("\"app\":").append(app != null ? "\"" + escape(app) + "\"" : "null").append(",");
        json.append("\"device\":").append(device != null ? "\"" + escape(device) + "\"" : "null").append(",");
        // Written without quotes: a value such as 42 stays a JSON number, and a null Long is
        // appended as the literal null.
        json.append("\"expiresAt\":").append(expiresAt).append(",");
        // Properties is the only map here that is checked for null; an absent map still gives an
        // empty object {}.
        json.append("\"properties\":{");
        if(payload.getContext().getUser().getProperties() != null) {
            // Serialize map in Json format
            json.append(buildMapJson(payload.getContext().getUser().getProperties()));
        }
        json.append("}");
        json.append("},");

        // Serialize app
        json.append("\"app\":{");
        json.append("\"develop\":").append(payload.getContext().getApp().getDevelop()).append(",");
        RpgleDTO rpgle = payload.getContext().getApp().getRpgle();
        // The rpgle object is written only when present, and is {} when it has no
        // basePathFunStatistics.
        if (rpgle != null) {
            json.append("\"rpgle\":{");
            String basePathFunStatistics = rpgle.getBasePathFunStatistics();
            if (basePathFunStatistics != null) {
                json.append("\"basePathFunStatistics\":\"").append(escape(basePathFunStatistics)).append("\"");
            }
            json.append("},");
        }

        // Serialize libraries
        json.append("\"libraries\":{");
        // Each library becomes "name":{"repo":..,"path":..} followed by a comma; e.g. two
        // libraries give {..},{..}, and the comma after the last one is deleted below.
        for (Map.Entry<String, SourceLibraryDTO> entry : payload.getContext().getApp().getLibraries().entrySet()) {
            json.append("\"").append(escape(entry.getKey())).append("\":{");
            json.append("\"repo\":\"").append(escape(entry.getValue().getRepo())).append("\",");
            json.append("\"path\":\"")
                    .append(escape(entry.getValue().getPath())) // handle escaping if needed
                    .append("\"");
            json.append("},");
        }
        // Remove trailing comma from libraries
        if(!payload.getContext().getApp().getLibraries().isEmpty()){
            json.deleteCharAt(json.length() - 1);
        }
        json.append("},");

        // Serialize registry
        json.append("\"registry\":{");
        json.append("\"handlers\":{");

        // buildMapJson returns only members, so the braces around it here make the object; an
        // empty map gives {}.
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getHandlers()));

        json.append("},");

        // Similarly, add services, authorizations, aliases, rpgProgramsAliases
        // Services
        json.append("\"services\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getServices()));
        json.append("},");
        // Authorizations
        json.append("\"authorizations\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getAuthorizations()));
        json.append("},");
        // Aliases
        json.append("\"aliases\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getAliases()));
        json.append("},");
        // RPG Programs Aliases
        json.append("\"rpgProgramsAliases\":{");
        json.append(buildMapJson(payload.getContext().getApp().getRegistry().getRpgProgramsAliases()));
        json.append("},");
        // Default handler
        json.append("\"defaultHandler\":\"");
        // escape returns null for a null handler, and StringBuilder appends that as the text null
        // between the quotes.
        json.append(escape(payload.getContext().getApp().getRegistry().getDefaultHandler()));
        json.append("\"");
        // These four braces close registry, app, context and the root object, in that order.
        json.append("}");
        json.append("}");
        json.append("}");
        json.append("}");
        return json.toString();
    }

    /**
     * Returns members without braces; e.g. {a=1, b=2} gives "a":"1","b":"2" once the trailing
     * comma is removed. An empty map returns "" so the caller's braces form {}, and the map itself
     * must not be null.
     */
    private static String buildMapJson(Map<String, String> map) {
        if(map.isEmpty()){
            return "";
        }

        StringBuilder mapJson = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            mapJson.append("\"").append(escape(entry.getKey())).append("\":\"").append(escape(entry.getValue())).append("\",");
        }
        mapJson.deleteCharAt(mapJson.length() - 1); // Remove trailing comma

        return mapJson.toString();
    }

    private static String escape(String value) {
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes, which the callers append themselves; null passes through unchanged.
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }
}
