/*
 * Builds a data cell from one statement line. The text after the first seven characters is parsed
 * as bracketed key-value pairs. Each recognized key, matched without regard to case, fills a field
 * of the cell or of its nested data object, and unknown keys are ignored.
 */
package com.telbetix.kokos.dsl.scpsch.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class DataConverter {

    public static TelbetixDataCell parseData(String line) {
        // A line shorter than seven characters makes substring throw before anything is built.
        Map<String, String> args = RegexManager.parseKeyValueBetweenBrackets(line.substring(7));
        TelbetixDataCell dto = new TelbetixDataCell();
        TelbetixDataObj obj = new TelbetixDataObj();

        args.forEach((key, value) -> {
            switch (key.toLowerCase()) {
                case "t":
                    obj.setT(value);
                    break;
                case "p":
                    obj.setP(value);
                    break;
                case "k":
                    dto.setValue(value);
                    break;
                case "d":
                    dto.setDecode(value);
                    break;
                case "e":
                    dto.setFun(value);
                    break;
                default:
                    break;
            }
        });
        // The object is attached even when no T or P key appeared, so a cell returned here always
        // has a non-null object.
        dto.setObj(obj);
        return dto;
    }
}
