/*
 * Converts a page XML into a Card tree with CardConverter.getCardInstance and checks where each
 * part lands. Titles and layout go to the card, Sez elements become nested sections, and Sub
 * elements become components with data, options and dynamisms. Messages, actions, styles,
 * variables and popup buttons also land on the card. Further checks cover the XML's declared
 * encoding and keeping one component's setups apart by program.
 */
package com.telbetix.schconverter.xml2json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telbetix.schconverter.xml2json.dto.Card;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CardConverterTest {

    /**
     * Section A holds one MAT component with a data function, an EXB setup and a click dynamism.
     * Section B nests B1, whose TRE component carries its data inline instead of through a
     * function.
     */
    private static final String PAGE = """
            <Sch Tit1="Orders" Tit2="2024" Lay="row">
              <Sez Name="A" Dim="40%">
                <Sub Tip="MAT" Id="LIST" Tit="Open orders">
                  <Dati Funzione="F(EXB;ORD;LIST)"/>
                  <Setup><Program><EXB><Setup Name="grid" Columns="A;B"/></EXB></Program></Setup>
                  <Dyn Event="click" Exec="F(EXD;*SCO;)" Targets="B1,B2">
                    <Variables><SetVar Sch.Var="ORD([K1]) ROW(1)"/></Variables>
                  </Dyn>
                </Sub>
              </Sez>
              <Sez Name="B">
                <Sez Name="B1"><Sub Tip="TRE" Tit="Items"><Dati><Oggetto Tipo="AR" Parametro="" Codice="A1" Testo="Bolt"/></Dati></Sub></Sez>
              </Sez>
              <Messaggi><Messaggio Tipo="INFO" Livello="10" Testo="Done" FullText="All done"/></Messaggi>
              <Actions><Action Type="refresh" Exec="F(EXB;ORD;LIST)"/></Actions>
              <Styles><Style Name="BIG" FontSize="20" Ignored="x"/></Styles>
              <Variables><SetVar Sch.Var="[YEAR]=2024"/></Variables>
              <UIPopup><Oggetto Tipo="" Codice="DEL" Testo="Delete" Exec="F(FBK;ORD;DEL)" Grp="1"/></UIPopup>
            </Sch>
            """;

    @Test
    void turnsAPageXmlIntoACard() throws Exception {
        Card card = CardConverter.getCardInstance(new ByteArrayInputStream(PAGE.getBytes(StandardCharsets.UTF_8)), "info");

        // Tit1 and Tit2 are joined with one space: "Orders" + " " + "2024".
        assertEquals("Orders 2024", card.getTitle());
        assertEquals("row", card.getLayout());
        Card a = card.getSections().getFirst();
        assertEquals("40%", a.getDim());
        Card list = a.getComponents().getFirst();
        assertEquals("MAT", list.getType());
        assertEquals("F(EXB;ORD;LIST)", list.getFun());
        // The EXB program's setups land under the options key "mat". Each setup is keyed by its
        // Name, and the other attributes become the value map.
        assertEquals(Map.of("Columns", "A;B"), list.getOptions().get("mat").get("grid"));
        // Targets="B1,B2" is split on commas, so index 1 is "B2".
        assertEquals("B2", list.getDynamisms().getFirst().getTargets().get(1));
        // "ORD([K1]) ROW(1)" yields one variable per NAME(value) group, and the second is ROW.
        assertEquals("ROW", list.getDynamisms().getFirst().getVariables().get(1).getName());
        Card items = card.getSections().get(1).getSections().getFirst().getComponents().getFirst();
        // Dati without Funzione leaves fun null. Each inline Oggetto becomes a row map, with Tipo,
        // Parametro, Codice and Testo renamed to type, parameter, code and value.
        assertNull(items.getFun());
        assertEquals(Map.of("type", "AR", "parameter", "", "code", "A1", "value", "Bolt"),
                ((java.util.List<?>) items.getData().get("rows")).getFirst());
        assertEquals("All done", card.getMessages().getFirst().getFullText());
        assertEquals("refresh", card.getActions().getFirst().getType());
        // Name is used to identify the style and drops out of its map, and the unrecognised
        // Ignored attribute is dropped too, leaving only FontSize.
        assertEquals(Map.of("FontSize", "20"), card.getStyles().getFirst().getValue());
        // "[YEAR]=2024" is split at "=", and the brackets are stripped from the name.
        assertEquals("YEAR", card.getVariables().getFirst().getName());
        assertEquals("2024", card.getVariables().getFirst().getValue());
        // A UIPopup Oggetto becomes a button: its Exec becomes the button's dynamism, and its
        // Codice becomes the object's K.
        assertEquals("F(FBK;ORD;DEL)", card.getButtons().getFirst().getDynamisms().getFirst().getExec());
        assertEquals("DEL", card.getButtons().getFirst().getObj().getK());
    }

    @Test
    void readsThePageInTheEncodingItDeclares() throws Exception {
        // In ISO-8859-1 the accented letter is a single byte that is not valid UTF-8 on its own.
        // The title only comes out right if the parser honours the encoding declaration.
        String page = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Sch Tit1=\"Ordini\" Tit2=\"Qualit\u00e0\"/>";
        Card card = CardConverter.getCardInstance(new ByteArrayInputStream(page.getBytes(StandardCharsets.ISO_8859_1)), "info");

        assertEquals("Ordini Qualit\u00e0", card.getTitle());
    }

    @Test
    void keepsTheSetupOfEachComponentApart() throws Exception {
        // A TRE program is added beside EXB inside the same Setup/Program block of the one
        // component.
        String page = PAGE.replace("<EXB><Setup Name=\"grid\" Columns=\"A;B\"/></EXB>",
                "<EXB><Setup Name=\"grid\" Columns=\"A;B\"/></EXB><TRE><Setup Name=\"tree\" Levels=\"2\"/></TRE>");
        Card card = CardConverter.getCardInstance(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), "info");

        Card list = card.getSections().getFirst().getComponents().getFirst();
        // Each program keeps its own setup map, so "grid" never appears under "tre" and "tree"
        // never under "mat".
        assertEquals(Map.of("grid", Map.of("Columns", "A;B")), list.getOptions().get("mat"));
        assertEquals(Map.of("tree", Map.of("Levels", "2")), list.getOptions().get("tre"));
    }
}
