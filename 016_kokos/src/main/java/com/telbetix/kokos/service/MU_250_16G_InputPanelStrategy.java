/*
 * Serves a fixed survey input panel: load hands the client the panel's starting values together
 * with a description of every field and its place on screen, and save answers each submission with
 * a confirmation message and an execute action. The string constants below are field ids that tie
 * the parts together: getInitalData keys each starting value by id, getInitialConfiguration gives
 * each id a shape and, for choice fields, an option list, and its absolute layout gives each id a
 * position. Positions are not written here but read by section and entry index from
 * MU_250_16G_Layout.layout, so the order of ids in each layout section must match the order of
 * that section's entries. No state changes after construction; every call rebuilds its result from
 * the constants.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelConfiguration;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelConfigurationBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelData;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelDataBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelFieldBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelFieldDataBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLayoutBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLayoutFieldBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLayoutSectionBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLoadResponse;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLoadResponseBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelMessage;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelSavePayload;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelSaveResponse;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelSaveResponseBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.KokosInputPanelStrategy;
import com.telbetix.kokos.sdk.model.data.TelbetixActionType;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.TelbetixActionBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;

import java.util.List;

/*
* Input panel strategy for a survey form; field positions are taken
* from the sections of MU_250_16G_Layout.layout.
*/
class MU_250_16G_InputPanelStrategy extends KokosInputPanelStrategy{
    /**
     * Most ids come in pairs: the one ending in L is a read-only caption and the one without it is
     * the input it describes, e.g. NAMEL captions NAME. Each of the twenty ids appears exactly
     * once in the initial data, once among the configured fields and once in the layout. Renaming,
     * adding or removing an id therefore means changing all three places together, or a field ends
     * up with no value, no shape or no position.
     */
    final String nameLabel = "NAMEL";
    final String name = "NAME";
    final String surnameLabel = "SURNAMEL";
    final String surname = "SURNAME";
    final String email = "EMAIL";
    final String emailLabel = "EMAILL";
    /**
     * Headings for the second and third layout sections; unlike the other L ids they have no
     * paired input and only show the text set in getInitalData, at entry 0 of their section.
     */
    final String SubSezBLabel = "SUBSZBL";
    final String SubSezCLabel = "SUBSZCL";
    /**
     * Captions for the three inputs of the second section, placed from entries 1, 3 and 5 of that
     * layout section.
     */
    final String inputB1L = "INPUTB1L";
    final String inputB2L = "INPUTB2L";
    final String inputB3L = "INPUTB3L";
    /**
     * Inputs of the second section, placed from entries 2, 4 and 6: B1 has shape ITX with the data
     * attribute inputType=number, while B2 and B3 have shape CMB with option lists.
     */
    final String inputB1 = "INPUTB1";
    final String inputB2 = "INPUTB2";
    final String inputB3 = "INPUTB3";
    /**
     * Captions for the three inputs of the third section, placed from entries 1, 3 and 5 of that
     * layout section.
     */
    final String inputC1L = "INPUTC1L";
    final String inputC2L = "INPUTC2L";
    final String inputC3L = "INPUTC3L";
    /**
     * Inputs of the third section, placed from entries 2, 4 and 6; all three have shape CMB with
     * option lists.
     */
    final String inputC1 = "INPUTC1";
    final String inputC2 = "INPUTC2";
    final String inputC3 = "INPUTC3";

    /**
     * Builds the values the panel opens with. Caption and heading ids get their display text here,
     * since the configuration gives label fields only a shape and no text, so changing a visible
     * caption means changing it in this method. Every input id starts as the empty string: the
     * text inputs open blank and the choice fields hold no option key, because none of their objK
     * keys is empty. The twenty withField calls cover the same ids as the configuration.
     */
    InputPanelData getInitalData(){
        // Each call runs a fresh builder chain, so the result depends only on the constants in
        // this method and not on anything submitted earlier.
        return InputPanelDataBuilder.builder()
            .withField(nameLabel, InputPanelFieldDataBuilder.builder()
                .withValue("Name")
                .build())
            .withField(name, InputPanelFieldDataBuilder.builder().withValue("").build())
            .withField(surnameLabel, InputPanelFieldDataBuilder.builder()
                .withValue("Surname")
                .build())
            .withField(surname, InputPanelFieldDataBuilder.builder().withValue("").build())
            .withField(emailLabel, InputPanelFieldDataBuilder.builder()
                .withValue("Email")
                .build())
            .withField(email, InputPanelFieldDataBuilder.builder().withValue("").build())
            .withField(SubSezBLabel, InputPanelFieldDataBuilder.builder()
                .withValue("Demographic Info")
                .build())
            .withField(inputB1L, InputPanelFieldDataBuilder.builder()
                .withValue("Age")
                .build())
            .withField(inputB1,InputPanelFieldDataBuilder.builder().withValue("").build())
            .withField(inputB2L, InputPanelFieldDataBuilder.builder()
            .withValue("Gender")
            .build())
            .withField(inputB2,InputPanelFieldDataBuilder.builder().withValue("").build())
            .withField(inputB3L, InputPanelFieldDataBuilder.builder()
                .withValue("Zone")
                .build())
            .withField(inputB3,InputPanelFieldDataBuilder.builder().withValue("").build())
            .withField(SubSezCLabel, InputPanelFieldDataBuilder.builder()
                .withValue("Preferences")
                .build())
            .withField(inputC1L, InputPanelFieldDataBuilder.builder()
                .withValue("Purchase Frequency")
                .build())
            .withField(inputC1,InputPanelFieldDataBuilder.builder().withValue("").build())
            .withField(inputC2L, InputPanelFieldDataBuilder.builder()
                .withValue("Primary Reason for Purchase")
                .build())
            .withField(inputC2,InputPanelFieldDataBuilder.builder().withValue("").build())
            .withField(inputC3L, InputPanelFieldDataBuilder.builder()
                .withValue("Preferred Payment Method")
                .build())
            .withField(inputC3,InputPanelFieldDataBuilder.builder().withValue("").build())
            .build();
    };
    /**
     * Describes how each field is drawn and where. The eleven caption and heading ids get shape
     * LBL, name, surname and email get shape ITX, inputB1 gets ITX plus inputType=number, and the
     * five remaining inputs get shape CMB with a list of options, each pairing a key (objK) with
     * the text shown to the user. Keys only need to differ within one field's list: M and N appear
     * both in the gender list and in the purchase frequency list without clashing. The layout is
     * absolute, built from three sections whose rectangles and entry positions are copied from
     * MU_250_16G_Layout.layout.
     */
    InputPanelConfiguration getInitialConfiguration(){
        // Sections are fetched by index 0, 1 and 2, so the shared layout must hold at least three
        // sections in this order: the one for name, surname and email first, then the B group,
        // then the C group.
        TelbetixLayoutSection layoutSection1 = MU_250_16G_Layout.layout.getSections().get(0);
        // The B group section must hold at least seven entries, read below at indices 0 to 6.
        TelbetixLayoutSection layoutSection2 = MU_250_16G_Layout.layout.getSections().get(1);
        // The C group section also needs seven entries, indices 0 to 6, in the same heading,
        // caption, input pattern as the B group.
        TelbetixLayoutSection layoutSection3 = MU_250_16G_Layout.layout.getSections().get(2);
        // Each layout entry copies column, row and length from the source entry at a fixed index,
        // e.g. inputB2 takes the column, row and length of entry 4 of the second section, and
        // email those of entry 5 of the first. Section 1 is read at indices 0 to 5 and sections 2
        // and 3 at 0 to 6, so the source needs six, seven and seven entries. Swapping two entries
        // in the layout class silently swaps where the matching fields appear. Section column,
        // row, width and height are copied the same way, and each List.of option list is fixed in
        // size and order.
        return InputPanelConfigurationBuilder.builder()
            .withField(nameLabel, InputPanelFieldBuilder.builder(nameLabel)
                .withShape("LBL")
                .build())
            .withField(surnameLabel, InputPanelFieldBuilder.builder(surnameLabel)
                .withShape("LBL")
                .build())
            .withField(emailLabel, InputPanelFieldBuilder.builder(emailLabel)
                .withShape("LBL")
                .build())
            .withField(SubSezBLabel, InputPanelFieldBuilder.builder(SubSezBLabel)
                .withShape("LBL")
                .build())
            .withField(inputB1L, InputPanelFieldBuilder.builder(inputB1L)
                .withShape("LBL")
                .build())
            .withField(inputB2L, InputPanelFieldBuilder.builder(inputB2L)
                .withShape("LBL")
                .build())
            .withField(inputB3L, InputPanelFieldBuilder.builder(inputB3L)
                .withShape("LBL")
                .build())
            .withField(SubSezCLabel, InputPanelFieldBuilder.builder(SubSezCLabel)
                .withShape("LBL")
                .build())
            .withField(inputC1L, InputPanelFieldBuilder.builder(inputC1L)
                .withShape("LBL")
                .build())
            .withField(inputC2L, InputPanelFieldBuilder.builder(inputC2L)
                .withShape("LBL")
                .build())
            .withField(inputC3L, InputPanelFieldBuilder.builder(inputC3L)
                .withShape("LBL")
                .build())
            .withField(name, InputPanelFieldBuilder.builder(name)
                .withShape("ITX")
                .build())
            .withField(surname, InputPanelFieldBuilder.builder(surname)
                .withShape("ITX")
                .build())
            .withField(email, InputPanelFieldBuilder.builder(email)
                .withShape("ITX")
                .build())
            .withField(inputB1, InputPanelFieldBuilder.builder(inputB1)
                .withShape("ITX")
                .withDataAttribute("inputType", "number")
                .build())
            .withField(inputB2, InputPanelFieldBuilder.builder(inputB2)
                .withShape("CMB")
                .withOptions(List.of(
                    TelbetixDataCellBuilder.builder()
                        .objK("M")
                        .value("Male")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("F")
                        .value("Female")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("N")
                        .value("Prefer not to say")
                        .build()
                ))
                .build())
            .withField(inputB3, InputPanelFieldBuilder.builder(inputB3)
                .withShape("CMB")
                .withOptions(List.of(
                    TelbetixDataCellBuilder.builder()
                        .objK("AF")
                        .value("Afria")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("AN")
                        .value("Antarctica")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("AU")
                        .value("Australia")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("AS")
                        .value("Asia")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("EU")
                        .value("Europe")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("NA")
                        .value("North America")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("SA")
                        .value("South America")
                        .build()
                ))
                .build())
            .withField(inputC1, InputPanelFieldBuilder.builder(inputC1)
                .withShape("CMB")
                .withOptions(List.of(
                    TelbetixDataCellBuilder.builder()
                        .objK("D")
                        .value("Daily")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("TM")
                        .value("Multiple times a week")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("W")
                        .value("Weekly")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("2W")
                        .value("Every 2 weeks")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("M")
                        .value("Monthly")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("2M")
                        .value("Every 2-3 months")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("Q")
                        .value("Quarterly")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("2")
                        .value("Twice a year")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("A")
                        .value("Annually")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("R")
                        .value("Rarely")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("N")
                        .value("Never")
                        .build()
                ))
                .build())
            .withField(inputC2, InputPanelFieldBuilder.builder(inputC2)
                .withShape("CMB")
                .withOptions(List.of(
                    TelbetixDataCellBuilder.builder()
                        .objK("PR")
                        .value("Price")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("QU")
                        .value("Quality")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("BR")
                        .value("Brand loyalty")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("CO")
                        .value("Convenience")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("RE")
                        .value("Recommendations")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("PA")
                        .value("Product availability")
                        .build()
                ))
                .build())
            .withField(inputC3, InputPanelFieldBuilder.builder(inputC3)
                .withShape("CMB")
                .withOptions(List.of(
                    TelbetixDataCellBuilder.builder()
                        .objK("CD")
                        .value("Credit/Debit card")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("CA")
                        .value("Cash")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("DW")
                        .value("Digital wallets")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("VT")
                        .value("Bank transfer")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("BP")
                        .value("Buy Now, Pay Later")
                        .build(),
                    TelbetixDataCellBuilder.builder()
                        .objK("CY")
                        .value("Cryptocurrency")
                        .build()
                ))
                .build())
            .withLayout(InputPanelLayoutBuilder.builder()
                .absolute()
                .withSection(InputPanelLayoutSectionBuilder.builder()
                    .withAbsoluteColumn(layoutSection1.getAbsoluteColumn())
                    .withAbsoluteRow(layoutSection1.getAbsoluteRow())
                    .withAbsoluteWidth(layoutSection1.getAbsoluteWidth())
                    .withAbsoluteHeight(layoutSection1.getAbsoluteHeight())
                    .withContent(InputPanelLayoutFieldBuilder.builder(nameLabel)
                        .withAbsoluteColumn(layoutSection1.getContent().get(0).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection1.getContent().get(0).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection1.getContent().get(0).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(name)
                        .withAbsoluteColumn(layoutSection1.getContent().get(1).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection1.getContent().get(1).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection1.getContent().get(1).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(surnameLabel)
                        .withAbsoluteColumn(layoutSection1.getContent().get(2).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection1.getContent().get(2).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection1.getContent().get(2).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(surname)
                        .withAbsoluteColumn(layoutSection1.getContent().get(3).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection1.getContent().get(3).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection1.getContent().get(3).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(emailLabel)
                        .withAbsoluteColumn(layoutSection1.getContent().get(4).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection1.getContent().get(4).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection1.getContent().get(4).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(email)
                        .withAbsoluteColumn(layoutSection1.getContent().get(5).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection1.getContent().get(5).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection1.getContent().get(5).getAbsoluteLength())
                        .build())
                    .build())
                .withSection(InputPanelLayoutSectionBuilder.builder()
                    .withAbsoluteColumn(layoutSection2.getAbsoluteColumn())
                    .withAbsoluteRow(layoutSection2.getAbsoluteRow())
                    .withAbsoluteWidth(layoutSection2.getAbsoluteWidth())
                    .withAbsoluteHeight(layoutSection2.getAbsoluteHeight())
                    .withContent(InputPanelLayoutFieldBuilder.builder(SubSezBLabel)
                        .withAbsoluteColumn(layoutSection2.getContent().get(0).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection2.getContent().get(0).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection2.getContent().get(0).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputB1L)
                        .withAbsoluteColumn(layoutSection2.getContent().get(1).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection2.getContent().get(1).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection2.getContent().get(1).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputB1)
                        .withAbsoluteColumn(layoutSection2.getContent().get(2).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection2.getContent().get(2).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection2.getContent().get(2).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputB2L)
                        .withAbsoluteColumn(layoutSection2.getContent().get(3).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection2.getContent().get(3).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection2.getContent().get(3).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputB2)
                        .withAbsoluteColumn(layoutSection2.getContent().get(4).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection2.getContent().get(4).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection2.getContent().get(4).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputB3L)
                        .withAbsoluteColumn(layoutSection2.getContent().get(5).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection2.getContent().get(5).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection2.getContent().get(5).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputB3)
                        .withAbsoluteColumn(layoutSection2.getContent().get(6).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection2.getContent().get(6).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection2.getContent().get(6).getAbsoluteLength())
                        .build())
                    .build())
                .withSection(InputPanelLayoutSectionBuilder.builder()
                    .withAbsoluteColumn(layoutSection3.getAbsoluteColumn())
                    .withAbsoluteRow(layoutSection3.getAbsoluteRow())
                    .withAbsoluteWidth(layoutSection3.getAbsoluteWidth())
                    .withAbsoluteHeight(layoutSection3.getAbsoluteHeight())
                    .withContent(InputPanelLayoutFieldBuilder.builder(SubSezCLabel)
                        .withAbsoluteColumn(layoutSection3.getContent().get(0).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection3.getContent().get(0).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection3.getContent().get(0).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputC1L)
                        .withAbsoluteColumn(layoutSection3.getContent().get(1).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection3.getContent().get(1).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection3.getContent().get(1).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputC1)
                        .withAbsoluteColumn(layoutSection3.getContent().get(2).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection3.getContent().get(2).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection3.getContent().get(2).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputC2L)
                        .withAbsoluteColumn(layoutSection3.getContent().get(3).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection3.getContent().get(3).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection3.getContent().get(3).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputC2)
                        .withAbsoluteColumn(layoutSection3.getContent().get(4).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection3.getContent().get(4).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection3.getContent().get(4).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputC3L)
                        .withAbsoluteColumn(layoutSection3.getContent().get(5).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection3.getContent().get(5).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection3.getContent().get(5).getAbsoluteLength())
                        .build())
                    .withContent(InputPanelLayoutFieldBuilder.builder(inputC3)
                        .withAbsoluteColumn(layoutSection3.getContent().get(6).getAbsoluteColumn())
                        .withAbsoluteRow(layoutSection3.getContent().get(6).getAbsoluteRow())
                        .withAbsoluteLength(layoutSection3.getContent().get(6).getAbsoluteLength())
                        .build())
                    .build())
                .build())
            .build();
    };
    /**
     * Answers a panel load by pairing the initial values with the configuration. Both are rebuilt
     * on every load, so the index lookups into MU_250_16G_Layout.layout and their size
     * requirements are exercised on each call, not just once per instance; a layout with too few
     * sections or entries makes load fail rather than construction.
     */
    @Override
    public InputPanelLoadResponse load(){
        // Data and configuration are built independently and match only through the shared id
        // fields, so an id used in one must also be used in the other.
        return InputPanelLoadResponseBuilder.builder()
            .withData(getInitalData())
            .withConfiguration(getInitialConfiguration())
            .build();
    };
    /**
     * Handles a submit by returning a confirmation message together with an action of type
     * EXECUTE. The response is made only of fixed values, so every call yields the same message
     * text and the same command string, whatever the submitted field values are.
     */
    @Override
    public InputPanelSaveResponse save(InputPanelSavePayload payload){
        // The command text is handed to the action exactly as written, so any change to it must
        // keep the format expected by the code that carries out EXECUTE actions.
        return InputPanelSaveResponseBuilder.builder()
            .withMessage(new InputPanelMessage("Form submitted successfully!"))
            .withAction(TelbetixActionBuilder.builder()
                .type(TelbetixActionType.EXECUTE)
                .exec("F(EXD;*SCO;) 2(MB;SCP_SCH;MU_250)")
                .build())
            .build();
    };
}
