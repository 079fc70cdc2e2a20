/*
 * Holds entity slices in memory, keyed by the FUN's object 1 code. It serves them through
 * find-by-code, find-all, insert, update and delete FUNs. Every method reads obj1's k and works on
 * the static SLICES map. The read and insert FUNs answer rows whose cells are the OAV names and
 * values. The update and delete FUNs answer an INFO message.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service slice of the wanderlust tests: entity slices by code in memory, served by the FUNs
 * the wanderlust ServiceEntityDAO calls (FND.BID, FND.ALL, INS.NEW, UPD.BID, DEL.BID); INPUT holds
 * OAV(NAME(value) ...), P the slice's ENTITY_KEY_OAV.
 */
public class WLSVC_TEST extends KokosService {

    /**
     * Public and static, so every instance and any test sees the same slices; nothing here ever
     * clears it.
     */
    public static final Map<String, Map<String, String>> SLICES = new ConcurrentHashMap<>();
    /**
     * A name of word characters or slashes followed by a parenthesised value without ')': "A(1)
     * B/C(x y)" gives A=1 and B/C=x y.
     */
    private static final Pattern OAV = Pattern.compile("([\\w/]+)\\(([^)]*)\\)");

    @ServiceMethod("FND.BID")
    public void findById(Fun fun, ExecutionContext context) throws Exception {
        // An unknown code writes no rows, only the CODE column.
        write(SLICES.containsKey(fun.getObj1().getK()) ? List.of(SLICES.get(fun.getObj1().getK())) : List.of());
    }

    @ServiceMethod("FND.ALL")
    public void findAll(Fun fun, ExecutionContext context) throws Exception {
        write(new ArrayList<>(SLICES.values()));
    }

    @ServiceMethod("INS.NEW")
    public void insert(Fun fun, ExecutionContext context) throws Exception {
        Map<String, String> slice = oavs(fun.getINPUT());
        // Putting under an existing code replaces the old slice as a whole.
        SLICES.put(fun.getObj1().getK(), slice);
        write(List.of(slice));
    }

    @ServiceMethod("UPD.BID")
    public void update(Fun fun, ExecutionContext context) throws Exception {
        // The code must already be in SLICES, since get returns null for an unknown one. Names
        // missing from INPUT keep their old values, and the stored map must be mutable, as the
        // LinkedHashMap from oavs is.
        SLICES.get(fun.getObj1().getK()).putAll(oavs(fun.getINPUT()));
        writeMessage(TelbetixMessageBuilder.builder().message("updated").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
    }

    @ServiceMethod("DEL.BID")
    public void delete(Fun fun, ExecutionContext context) throws Exception {
        SLICES.remove(fun.getObj1().getK());
        writeMessage(TelbetixMessageBuilder.builder().message("deleted").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
    }

    private static Map<String, String> oavs(String input) {
        Map<String, String> oavs = new LinkedHashMap<>();
        // Skips up to the first '(' so the outer OAV( wrapper is not matched as a name: "OAV(N(Al)
        // C(Rome))" gives N=Al and C=Rome, and the trailing ')' is ignored. Without any '('
        // indexOf gives -1, so the whole input is scanned.
        Matcher matcher = OAV.matcher(input.substring(input.indexOf('(') + 1));
        while (matcher.find()) {
            // Insertion order follows INPUT; a repeated name keeps its last value in its first
            // position.
            oavs.put(matcher.group(1), matcher.group(2));
        }
        return oavs;
    }

    private void write(List<Map<String, String>> slices) throws Exception {
        // A single CODE column is declared whatever names the rows' cells carry.
        TelbetixDataColumn column = new TelbetixDataColumn();
        column.setName("CODE");
        writeDataColumns(List.of(column));
        for (Map<String, String> slice : slices) {
            TelbetixDataRow row = new TelbetixDataRow();
            // One cell per OAV, keyed by its name, in the slice's iteration order.
            slice.forEach((name, value) -> {
                TelbetixDataCell cell = new TelbetixDataCell();
                cell.setValue(value);
                row.getCells().put(name, cell);
            });
            writeDataRow(row);
        }
    }
}
