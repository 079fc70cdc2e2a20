package com.telbetix.kokos.dsl.scpsch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.dsl.DslLibrary;
import com.telbetix.kokos.dsl.tools.ScpSchDataToolManager;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.SectionComponent;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable.TelbetixVariableType;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScpSchInterpreterTest {

    @TempDir
    Path folder;

    private ExecutionContext context() throws Exception {
        return new DslLibrary(folder)
                .write("SCP_SCH/CUSTOMERS.sch",
                        "::S.EXD.LAY Title=\"Customers\"",
                        "::G.SEZ Pos(A)",
                        "::G.SEZ Pos(A1) Dim(30%)",
                        "::G.SUB.EXB Id=\"LIST\" Tit=\"Customers of &AM.UT\"",
                        "::D.FUN.STD F(EXB;SVC;LIST) 1(&OG.T1;;&OG.K1)",
                        "::G.DIN When=\"click\" Where=\"A2\" Exec=\"F(EXD;*SCO;)\" Sch.Var=\"SEL([K1])\"",
                        "::G.SEZ Pos(A2)",
                        "::G.SUB.TRE Id=\"TREE\"",
                        "::D.OGG T(CN) P(COL) K(&OG.K1) D(Acme)",
                        "::G.STY Name=\"BIG\" FontSize=\"20\"",
                        "::S.VAR.VAL Sch.Var=\"V1(one)\"",
                        "::I.IF.OPE F1(&OG.T1) OP(=) F2(CN)",
                        "::G.SUB.LAB Id=\"IS_CN\"",
                        "::I.IF.ELS",
                        "::G.SUB.LAB Id=\"NOT_CN\"",
                        "::I.IF.END",
                        "::I.INC.MBR Mem(FOOTER)",
                        "::I.SCH Nam(DETAIL)",
                        "::G.SEZ Pos(B)",
                        "::G.SUB.HTM Id=\"PAGE\"",
                        "::D.HTM.URL https://example.org/&OG.K1",
                        "::I.SCH.END")
                .write("SCP_SCH/FOOTER.sch", "::G.SUB.BTN Id=\"OK\"")
                .write("SCP_SCH/CN.sch", "::G.SEZ Pos(A)", "::G.SUB.EXB Id=\"BYTYPE\"")
                .context();
    }

    @Test
    void buildsAPageThroughTheTool() throws Exception {
        Fun fun = Fun.fromString("F(EXD;*SCO;) 1(CN;;ACME) 2(MB;SCP_SCH;CUSTOMERS)");
        TelbetixSch sch = (TelbetixSch) new ScpSchDataToolManager().executeTool("buildScheda", new Object[] {fun, context()});

        assertEquals("Customers", sch.getTitle());
        assertEquals("CUSTOMERS", sch.getId());
        assertEquals("row", sch.getLayout());
        SchSection a = sch.getSections().getFirst();
        assertEquals("A", a.getId());
        SchSection a1 = a.getSections().get(0);
        SchSection a2 = a.getSections().get(1);
        assertEquals("30%", a1.getDim());
        SectionComponent list = a1.getComponents().getFirst();
        assertEquals("Customers of JOHN", list.getTitle());
        assertEquals("F(EXB;SVC;LIST) 1(CN;;ACME)", list.getFun());
        assertEquals("A2", list.getDynamisms().getFirst().getTargets().getFirst());
        assertEquals("SEL", list.getDynamisms().getFirst().getVariables().getFirst().getName());
        SectionComponent tree = a2.getComponents().get(0);
        assertEquals("ACME", tree.getData().asTelbetixDataTree().getChildren().getFirst().getObj().getK());
        // the IF kept its true branch only, the included member's line came after it
        assertEquals("IS_CN", a2.getComponents().get(1).getId());
        assertEquals("OK", a2.getComponents().get(2).getId());
        assertEquals(3, a2.getComponents().size());
        assertEquals("BIG", sch.getStyles().getFirst().getName());
        assertEquals(TelbetixVariableType.SCH, sch.getVariables().getFirst().getType());
        assertEquals("one", sch.getVariables().getFirst().getValue());
        assertTrue(ObjectMapperWrapper.getWriter().writeValueAsString(sch).contains("{\"name\":\"V1\",\"type\":\"sch\",\"value\":\"one\"}"));
    }

    @Test
    void buildsASubPageAndAPageFromText() throws Exception {
        ExecutionContext context = context();
        TelbetixSch sub = new ScpSchInterpreter().buildScheda(
                Fun.fromString("F(EXD;*SCO;) 1(CN;;ACME) 2(MB;SCP_SCH;CUSTOMERS) 4(;;DETAIL)"), context);
        SectionComponent page = sub.getSections().getFirst().getComponents().getFirst();
        assertEquals("https://example.org/ACME", page.getData().asTelbetixDataTree().getChildren().getFirst().getValue());
        assertNull(sub.getSections().getFirst().getSections());

        TelbetixSch text = new ScpSchInterpreter().buildSchedaFromText(
                "::G.SEZ Pos(A)\n::G.SUB.EXB Id=\"X\"\n::D.SCH Nam(DETAIL)\n::G.SET.EXB Columns=\"A;B\"",
                Fun.fromString("F(EXD;*SCO;) 2(MB;SCP_SCH;CUSTOMERS)"), context);
        SectionComponent x = text.getSections().getFirst().getComponents().getFirst();
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;SCH) 4(;;DETAIL)", x.getFun());
        assertEquals("A;B", x.getOptions().get("EXB").getFirst().get("Columns"));
    }

    @Test
    void anIfResolvesEachOfItsNestedIfs() throws Exception {
        TelbetixSch sch = new ScpSchInterpreter().buildSchedaFromText(String.join("\n",
                "::G.SEZ Pos(A)",
                "::I.IF.OPE F1(X) OP(=) F2(X)",
                "::G.SUB.LAB Id=\"ONE\"",
                "::I.IF.OPE F1(X) OP(=) F2(X)",
                "::G.SUB.LAB Id=\"TWO\"",
                "::I.IF.END",
                "::I.IF.OPE F1(X) OP(=) F2(Y)",
                "::G.SUB.LAB Id=\"NO\"",
                "::I.IF.ELS",
                "::G.SUB.LAB Id=\"THREE\"",
                "::I.IF.END",
                "::I.IF.END"), Fun.fromString("F(EXD;*SCO;)"), context());
        assertEquals(List.of("ONE", "TWO", "THREE"),
                sch.getSections().getFirst().getComponents().stream().map(SectionComponent::getId).toList());
    }

    @Test
    void picksTheMemberByObjectType() throws Exception {
        ExecutionContext context = context();
        // T+P is missing, so T (CN.sch) is read
        TelbetixSch sch = new ScpSchInterpreter().buildScheda(Fun.fromString("F(EXD;*SCO;) 1(CN;COL;ACME)"), context);
        assertEquals("CN", sch.getTitle());
        assertEquals("BYTYPE", sch.getSections().getFirst().getComponents().getFirst().getId());
        // neither T+P, T nor the generic member exists
        assertThrows(KokosException.class,
                () -> new ScpSchInterpreter().buildScheda(Fun.fromString("F(EXD;*SCO;) 1(AR;;X)"), context));
        // no object and no member named
        assertThrows(KokosException.class,
                () -> new ScpSchInterpreter().buildScheda(Fun.fromString("F(EXD;*SCO;)"), context));
    }

    @Test
    void rejectsAnUnknownFunSuffix() throws Exception {
        Exception e = assertThrows(Exception.class, () -> new ScpSchInterpreter().buildSchedaFromText(
                "::G.SEZ Pos(A)\n::G.SUB.EXB Id=\"X\"\n::D.FUN.XYZ F(EXB;SVC;LIST)",
                Fun.fromString("F(EXD;*SCO;)"), context()));
        assertTrue(e.getMessage().contains("Unrecognized suffix"));
    }
}
