package com.telbetix.kokos.dsl.scpset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.dsl.DslLibrary;
import com.telbetix.kokos.dsl.scpset.model.ScpLoa39;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScpSetInterpreterTest {

    @TempDir
    Path folder;

    private ExecutionContext context() throws Exception {
        return new DslLibrary(folder)
                .write("SCP_SET/PROTO.set",
                        "::I.SET Nam=\"CLIENTS\"",
                        "::COL Cod=\"COD\" Txt=\"Code\"",
                        "::COL Cod=\"NAM\" Txt=\"Name\"",
                        "::DAT Fld=\"C01|Acme of &AM.UT\"",
                        "::DAT Fld=\"C02|Bolt\"",
                        "::I.SET Nam=\"MENU\"",
                        "::DAT Tip=\"CN\" Par=\"COL\" Cod=\"C01\" Txt=\"Acme\"",
                        "::I.XML Nam=\"XMLTAB\"",
                        "<Colonna Cod=\"COD\" Txt=\"Code\" />",
                        "<Riga Fld=\"X1\" />",
                        "::I.XML.END",
                        "::I.XML Nam=\"NOTE\"",
                        "<![CDATA[",
                        "  free text",
                        "]]>",
                        "::I.XML.END")
                .write("SCP_SET/GTW37.set", "::A37.SUPPRV UrlGtw=\"http://localhost:9000/gtw\" Active=\"1\"")
                .write("SCP_SET/GTW38.set", "::A38.SUPPRV UrlGtw=\"http://localhost:9001/gtw\" Active=\"0\" Other=\"x\"")
                .write("SCP_SET/A39.set",
                        "# sub-method mappings",
                        "::SEZ Cod=\"S1\"",
                        "::SUB Cod=\"GET\"",
                        "::A39.SUBMET Value=\"read\"",
                        "::A39.SUBFUN Value=\"F(EXB;X;GET)\"",
                        "::SUB Cod=\"PUT\"",
                        "::A39.SUBFUN Value=\"F(EXB;X;PUT)\"",
                        "::A39.SUBMET Value=\"write\"")
                .write("SCP_SET/GTW2.set",
                        "# one gateway line each, read apart; the last one counts",
                        "  ::A37.SUPPRV UrlGtw=\"http://localhost:9000/old\" Active=\"1\"",
                        "  ::A38.SUPPRV UrlGtw=\"http://localhost:9001/old\" Active=\"1\"",
                        "::A37.SUPPRV UrlGtw=\"http://localhost:9000/new\" Active=\"0\"",
                        "::A38.SUPPRV UrlGtw=\"http://localhost:9001/new\"")
                .write("SCP_SET/A39B.set",
                        "::SUB Cod=\"X\"",
                        "::A39.SUBMET Value=\"x\"",
                        "::A39.SUBFUN Value=\"F(EXB;X;X)\"",
                        "::SEZ Cod=\"S2\"",
                        "::A39.SUBMET Value=\"outside any block\"",
                        "::SUB Cod=\"Y\"",
                        "  ::A39.SUBMET Value=\"y\"",
                        "",
                        "::A39.SUBFUN Value=\"F(EXB;X;Y)\"")
                .write("SCP_SET/A39BAD.set", "::SUB Cod=\"GET\"", "::A39.SUBMET Value=\"read\"")
                .context();
    }

    @Test
    void buildsTablesAndTreesFromPrototypes() throws Exception {
        ExecutionContext context = context();
        TelbetixDataTable table = (TelbetixDataTable) ScpSetInterpreter.buildTelbetixDataStructure(
                Fun.fromString("F(EXB;PROTO;) 1(;;PROTO) 2(;;CLIENTS)"), context);
        assertEquals(List.of("COD", "NAM"), table.getColumns().stream().map(c -> c.getName()).toList());
        assertEquals(2, table.getRows().size());
        assertEquals("Acme of JOHN", table.getRows().getFirst().getCells().get("NAM").getValue());

        TelbetixDataTree tree = (TelbetixDataTree) ScpSetInterpreter.buildTelbetixDataStructure(
                Fun.fromString("F(TRE;PROTO;) 1(;;PROTO) 2(;;MENU)"), context);
        assertEquals("C01", tree.getChildren().getFirst().getObj().getK());
        assertEquals("CN", tree.getChildren().getFirst().getObj().getT());
    }

    @Test
    void buildsFromXmlSections() throws Exception {
        ExecutionContext context = context();
        TelbetixDataTable table = (TelbetixDataTable) ScpSetInterpreter.buildTelbetixDataStructureFromXml(
                Fun.fromString("F(EXB;PROTO;) 1(;;PROTO) 2(;;XMLTAB)"), context);
        assertEquals("X1", table.getRows().getFirst().getCells().get("COD").getValue());
        TelbetixDataTree note = (TelbetixDataTree) ScpSetInterpreter.buildTelbetixDataStructureFromXml(
                Fun.fromString("F(TRE;PROTO;) 1(;;PROTO) 2(;;NOTE)"), context);
        assertEquals(1, note.getChildren().size());
        assertEquals("free text", note.getChildren().getFirst().getValue());
        assertThrows(Exception.class, () -> ScpSetInterpreter.buildTelbetixDataStructureFromXml(
                Fun.fromString("F(TRE;PROTO;) 1(;;PROTO) 2(;;NONE)"), context));
    }

    @Test
    void rejectsOtherComponentsAndMissingMembers() throws Exception {
        ExecutionContext context = context();
        assertTrue(assertThrows(Exception.class, () -> ScpSetInterpreter.buildTelbetixDataStructure(
                Fun.fromString("F(EXD;PROTO;) 1(;;PROTO) 2(;;CLIENTS)"), context)).getMessage().startsWith("Prototypes supports only"));
        assertEquals("SCP_SET NONE not found", assertThrows(Exception.class, () -> ScpSetInterpreter.buildTelbetixDataStructure(
                Fun.fromString("F(EXB;PROTO;) 1(;;NONE) 2(;;CLIENTS)"), context)).getMessage());
    }

    @Test
    void readsGatewaysOfA37AndA38() throws Exception {
        ExecutionContext context = context();
        var a37 = new ScpLoa37Interpreter().parse("GTW37", context);
        assertEquals("http://localhost:9000/gtw", a37.getGateway().getAdress());
        assertTrue(a37.getGateway().isActive());
        var a38 = new ScpLoa38Interpreter().parse("GTW38", context);
        assertFalse(a38.getGateway().isActive());
        var last37 = new ScpLoa37Interpreter().parse("GTW2", context).getGateway();
        assertEquals("http://localhost:9000/new", last37.getAdress());
        assertFalse(last37.isActive());
        var last38 = new ScpLoa38Interpreter().parse("GTW2", context).getGateway();
        assertEquals("http://localhost:9001/new", last38.getAdress());
        assertFalse(last38.isActive());
        assertThrows(KokosException.class, () -> new ScpLoa37Interpreter().parse("NONE", context));
        assertThrows(KokosException.class, () -> new ScpLoa38Interpreter().parse("NONE", context));
    }

    @Test
    void readsA39SubMethods() throws Exception {
        ExecutionContext context = context();
        List<ScpLoa39> entries = new ScpLoa39Interpreter().parse("A39", context);
        assertEquals(List.of(new ScpLoa39("A39", "S1", "GET", "read", "F(EXB;X;GET)"),
                new ScpLoa39("A39", "S1", "PUT", "write", "F(EXB;X;PUT)")), entries);
        // a block before any ::SEZ has no section; lines between ::SEZ and the next ::SUB are dropped
        assertEquals(List.of(new ScpLoa39("A39B", null, "X", "x", "F(EXB;X;X)"), new ScpLoa39("A39B", "S2", "Y", "y", "F(EXB;X;Y)")),
                new ScpLoa39Interpreter().parse("A39B", context));
        // a ::SUB block without its ::A39.SUBFUN line
        assertTrue(assertThrows(IllegalArgumentException.class, () -> new ScpLoa39Interpreter().parse("A39BAD", context))
                .getMessage().contains("exactly one ::A39.SUBFUN"));
    }
}
