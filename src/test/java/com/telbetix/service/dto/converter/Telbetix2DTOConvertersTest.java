/*
 * Round-trips tables, trees and raw data through their DTO converters. Each test checks which
 * values convert maps onto DTO fields, which it drops or nulls, and what convertBack restores.
 * Tables carry columns, rows, messages, setup and variables; trees carry nested object nodes; raw
 * data carries an opaque string.
 */
package com.telbetix.service.dto.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.utils.xml.setup.Setup;
import com.telbetix.kokos.utils.xml.setup.SetupKey;
import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;
import com.telbetix.service.dto.raw.RawDataDTO;
import com.telbetix.service.dto.table.TelbetixTableDTO;
import com.telbetix.service.dto.tree.TelbetixTreeNodeDTO;

import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.transformer.RawData;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.TelbetixTableImpl;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Telbetix2DTOConvertersTest {

    @Test
    void convertsATableToItsDtoAndBack() {
        TelbetixTableImpl table = new TelbetixTableImpl();
        Column code = new Column();
        code.setCode("COD");
        code.setETxt("extended");
        // The spaces around ";" still count as an empty canonical form, as the check below shows.
        code.setCanonicalForm(" ; ");
        code.setTooltip(true);
        table.getColumnsMap().put("COD", code);
        Row row = new Row(Map.of("COD", "C01"), true);
        row.setUnselectable(true);
        table.addRow(row);
        table.addRow(new Row(Map.of("COD", "C02"), true));
        TelbeTixMessage message = new TelbeTixMessage();
        message.setMessage("ok");
        table.setMessages(List.of(message));
        Setup setup = new Setup();
        setup.setAttributes(SetupKey.EXB, "grid", Map.of("Columns", "COD"));
        table.setSetup(setup);
        TelbetixVariables variables = new TelbetixVariables();
        variables.getSchExpressions().add("A(1)");
        table.setVariables(variables);

        TelbetixTableDTO dto = new TelbetixTable2DTOConverter().convert(table);
        // Nothing here sets a type, yet the DTO reports "EXB".
        assertEquals("EXB", dto.getType());
        assertEquals("extended", dto.getColumns().getFirst().geteTxt());
        // a canonical form that is only ";" is left out, a true tooltip is kept
        assertNull(dto.getColumns().getFirst().getCanonicalForm());
        assertTrue(dto.getColumns().getFirst().getTooltip());
        assertTrue(dto.getRows().getFirst().getUnselectable());
        // An unselectable flag of false becomes null in the DTO, and convertBack turns null back
        // into false.
        assertNull(dto.getRows().get(1).getUnselectable());
        // Setup attributes are nested as component key, then setup name, then attribute name.
        assertEquals("COD", dto.getSetup().getComponents().get("EXB").get("grid").get("Columns"));
        assertEquals(List.of("A(1)"), dto.getVariables().getSchExpressions());

        // convertBack rebuilds the table from the DTO alone, so rows, messages and setup must
        // survive the trip.
        TelbetixTable back = new TelbetixTable2DTOConverter().convertBack(dto);
        assertEquals("C02", back.getRows().get(1).getValue("COD"));
        assertTrue(back.getRows().getFirst().isUnselectable());
        assertFalse(back.getRows().get(1).isUnselectable());
        assertEquals("ok", back.getMessages().getFirst().getMessage());
        assertEquals("COD", back.getSetup().getAttributes(SetupKey.EXB, "grid").get("Columns"));
    }

    @Test
    void convertsTreesAndRawDataToTheirDtosAndBack() {
        // The root has no object, its child is CN/COL/C01, and the grandchild is AR with an empty
        // parameter and code A1.
        TelbetixTreeNode root = new TelbetixTreeNode();
        TelbetixTreeNode child = new TelbetixTreeNode(new TelbetixObject("CN", "COL", "C01"));
        child.add(new TelbetixTreeNode(new TelbetixObject("AR", "", "A1")));
        root.add(child);

        TelbetixTreeNodeDTO dto = new TelbetixTreeNode2DTOConverter().convert(root);
        // A node without content and without variables keeps both as null in the DTO rather than
        // empty values.
        assertNull(dto.getContent());
        assertEquals("A1", dto.getChildren().getFirst().getChildren().getFirst().getContent().getCodice());
        assertNull(dto.getVariables());
        TelbetixTreeNode back = new TelbetixTreeNode2DTOConverter().convertBack(dto);
        // The second TelbetixObject constructor argument comes back as the parameter.
        assertEquals("COL", back.getChildren().getFirst().getContent().getParametro());

        RawData raw = new RawData();
        // The JSON text is carried as an opaque string both ways, with no parsing.
        raw.setData("{\"a\":1}");
        RawDataDTO rawDto = new RawData2DTOConverter().convert(raw);
        assertEquals("{\"a\":1}", new RawData2DTOConverter().convertBack(rawDto).getData());
    }
}
