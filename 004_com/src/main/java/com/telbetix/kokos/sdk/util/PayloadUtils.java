/*
 * Turns an ExecuteFunPayloadDTO into JSON text by hand with a StringBuilder. serialize writes a
 * fun object and then a context object that holds user and env, where env holds libraries and
 * registry. Strings pass through jsonEncode for escaping, and the three registry maps pass through
 * buildMapJson, which returns only the inner pairs. Each member is written with a trailing comma
 * that the next append either follows or removes, so the order of appends decides whether the
 * output is valid JSON.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.FunObjectDTO;
import com.telbetix.kokos.sdk.model.dto.SourceLibraryDTO;

import java.util.Map;

public class PayloadUtils {
    public static String serialize(ExecuteFunPayloadDTO payload) {
        StringBuilder json = new StringBuilder("{");
        
        // Serialize FunDTO
        json.append("\"fun\":{");
        json.append("\"component\":\"").append(jsonEncode(payload.getFun().getComponent())).append("\",");
        json.append("\"service\":\"").append(jsonEncode(payload.getFun().getService())).append("\",");
        json.append("\"function\":\"").append(jsonEncode(payload.getFun().getFunction())).append("\",");
        
        // Writes obj1 to obj6 in that order, each as {"t","p","k"} and each followed by a comma
        // because P always comes next; i never leaves 1 to 6, so the default branch is not taken.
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
            json.append("\"obj").append(i).append("\":{")
                .append("\"t\":\"").append(jsonEncode(obj.getT())).append("\",")
                .append("\"p\":\"").append(jsonEncode(obj.getP())).append("\",")
                .append("\"k\":\"").append(jsonEncode(obj.getK())).append("\"")
                .append("},");
        }
        
        json.append("\"P\":\"").append(jsonEncode(payload.getFun().getP())).append("\",");
        json.append("\"INPUT\":\"").append(jsonEncode(payload.getFun().getINPUT())).append("\"");
        json.append("},");
        
        // Serialize ContextDTO
        var device = payload.getContext().getUser().getDevice();
        var sessionId = payload.getContext().getUser().getSessionId();
        var username = payload.getContext().getUser().getUsername();
        var environment = payload.getContext().getUser().getEnvironment();

        json.append("\"context\":{");
        json.append("\"user\":{");
        // User fields go through String.valueOf, so non-string values are accepted; a null field
        // becomes an unquoted JSON null, and any other value becomes a quoted, escaped string.
        json.append("\"sessionId\":").append((sessionId != null) ? "\"" + jsonEncode(String.valueOf(sessionId)) + "\"" : "null").append(",");
        json.append("\"username\":").append((username != null) ? "\"" + jsonEncode(String.valueOf(username)) + "\"" : "null").append(",");
        json.append("\"environment\":").append((environment != null) ? "\"" + jsonEncode(String.valueOf(environment)) + "\"" : "null").append(",");
        json.append("\"device\":").append((device != null) ? "\"" + jsonEncode(String.valueOf(device)) + "\"" : "null");
        json.append("},");
        
        // Serialize EnvironmentDTO
        json.append("\"env\":{");
        // develop is appended raw, with no quotes or escaping, so its text form becomes the JSON
        // value.
        json.append("\"develop\":").append(payload.getContext().getEnv().getDevelop()).append(",");
        json.append("\"libraries\":{");

        // Each library becomes "name":{"repo":"...","path":"..."} plus a comma; one entry L1 with
        // repo R and path P gives "libraries":{"L1":{"repo":"R","path":"P"}}.
        for (Map.Entry<String, SourceLibraryDTO> entry : payload.getContext().getEnv().getLibraries().entrySet()) {
            json.append("\"").append(jsonEncode(entry.getKey())).append("\":{");
            json.append("\"repo\":\"").append(jsonEncode(entry.getValue().getRepo())).append("\",");
            json.append("\"path\":\"").append(jsonEncode(entry.getValue().getPath())).append("\"");
            json.append("},");
        }
        // Rimuove l'ultima virgola se ci sono elementi
        if (!payload.getContext().getEnv().getLibraries().entrySet().isEmpty()) {
            // Drops the comma after the last library; with no libraries nothing was appended and
            // the object stays {}.
            json.deleteCharAt(json.length() - 1);
        }
        json.append("},");
        
        // Serialize RegistryDTO
        json.append("\"registry\":{");
        json.append("\"handlers\":{");
        // The braces are written here because buildMapJson returns only the pairs; an empty map
        // gives {}.
        json.append(buildMapJson(payload.getContext().getEnv().getRegistry().getHandlers()));
        json.append("},");

        json.append("\"services\":{");
        json.append(buildMapJson(payload.getContext().getEnv().getRegistry().getServices()));
        json.append("},");
        
        json.append("\"aliases\":{");
        json.append(buildMapJson(payload.getContext().getEnv().getRegistry().getAliases()));
        json.append("},");
        
        json.append("\"defaultHandler\":\"");
        json.append(jsonEncode(payload.getContext().getEnv().getRegistry().getDefaultHanlder()));
        json.append("\"");

        // Closes registry, env, context and the outer object in that order; user was already
        // closed above.
        json.append("}");
        json.append("}");
        json.append("}");
        json.append("}");
        
        return json.toString();
    }
    
    // Method to encode special characters in JSON strings
    private static String jsonEncode(String value) {
        // A null value comes back as the text null.
        if (value == null) {
            return "null";
        }
        // StringBuilder per costruire la stringa manipolata
        StringBuilder builder = new StringBuilder();
        // Esegui l'escape di \, delle virgolette doppie e dei caratteri di controllo
        for (char c : value.toCharArray()) {
            if (c == '\\') {
                builder.append("\\\\");  // Duplica il backslash
            } else if (c == '"') {
                builder.append("\\\"");  // Esegue l'escape delle virgolette doppie
            } else if (c == '\n') {
                builder.append("\\n");
            } else if (c == '\r') {
                builder.append("\\r");
            } else if (c == '\t') {
                builder.append("\\t");
            } else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);  // Aggiungi il carattere normale
            }
        }
        
        return builder.toString();
    }
    
    // Method to build a map JSON representation
    private static String buildMapJson(Map<String, String> map) {
        // An empty map gives an empty string; without this return, deleteCharAt below would get
        // index -1 and throw.
        if (map.isEmpty()) {
            return "";  // Return an empty string if the map is empty
        }
        StringBuilder mapJson = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            mapJson.append("\"").append(jsonEncode(entry.getKey())).append("\":\"").append(jsonEncode(entry.getValue())).append("\",");
        }
        // Remove the last comma
        mapJson.deleteCharAt(mapJson.length() - 1);
        return mapJson.toString();
    }
}
