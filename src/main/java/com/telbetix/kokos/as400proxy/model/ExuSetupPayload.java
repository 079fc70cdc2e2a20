/*
 * Turns raw bracketed syntax into field settings: the outer text is parsed into key-value pairs,
 * the FIELDS value is parsed again, and each of its entries becomes a parsed field in an ordered
 * map.
 */
package com.telbetix.kokos.as400proxy.model;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ExuSetupPayload {
    private ExuSetupData data;

    public ExuSetupPayload(ExuSetupData data) {
        this.data = data;
    }

    public ExuSetupPayload(String rawSyntax) {
        Map<String, String> values = RegexManager.parseKeyValueBetweenBrackets(rawSyntax);
        Map<String, String> rawFields = RegexManager.parseKeyValueBetweenBrackets(values.getOrDefault("FIELDS", ""));
        // On a duplicate field id the merge keeps the first entry, and LinkedHashMap::new keeps
        // the stream's order.
        this.data = new ExuSetupData(rawFields.entrySet().stream().map(entry -> Map.entry(entry.getKey(), new ExuSetupFieldData(entry.getValue()))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new)));
    }

    public ExuSetupData getData() {
        return data;
    }
}
