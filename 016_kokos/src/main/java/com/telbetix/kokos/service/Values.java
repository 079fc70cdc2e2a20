/*
 * Builds a sample input panel with seven fields and returns it in two parts: its configuration and
 * its starting data. Each field has a form key, such as nameForm, and most also have a display
 * title, such as name. getData puts one data entry under each form key. getConfiguration uses the
 * same keys to define each field and to place it in a five-row layout. Both methods read the
 * static strings each time they run, so any key change shows up in both. The layout's section ids
 * come from MU_250_16E_Layout.layout, which must be ready before getConfiguration is called.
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
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;

import java.util.List;

/**
 * All members are static and package-private, so only code in this package can reach them.
 */
final class Values {
    /**
     * Fields come in pairs: the plain string is the title shown on the field, and the Form string
     * is the key that links the field definition, its data entry and its place in the layout.
     */
    static String name = "Name";
    static String nameForm = "NAME";
    static String time = "At";
    static String timeForm = "TIME";
    static String date = "Available from";
    static String dateForm = "DATE";
    static String chip = "Categories";
    static String chipForm = "TAGS";
    /**
     * The editor key has no title partner, and getConfiguration builds the editor field without
     * calling withTitle.
     */
    static String editorForm = "EDITOR";
    /**
     * The title for the field keyed by switchForm.
     */
    static String toggle = "Currently available";
    static String switchForm = "SWITCH";
    /**
     * The title for the multi-select field keyed by multiCMBForm, whose choices come from
     * comboList.
     */
    static String multiCMB = "Materials";
    static String multiCMBForm = "M_CMB";

    /**
     * Holds 25 options whose keys are the strings "1" to "25" in list order, each paired with a
     * material name. List.of gives an unmodifiable list, so options can only be added or removed
     * by editing this literal.
     */
    static List<TelbetixDataCell> comboList = List.of(
            TelbetixDataCellBuilder.builder().objK("1").value("Stainless Steel").build(),
            TelbetixDataCellBuilder.builder().objK("2").value("Aluminum").build(),
            TelbetixDataCellBuilder.builder().objK("3").value("Carbon Fiber").build(),
            TelbetixDataCellBuilder.builder().objK("4").value("Polyethylene").build(),
            TelbetixDataCellBuilder.builder().objK("5").value("Polypropylene").build(),
            TelbetixDataCellBuilder.builder().objK("6").value("Copper").build(),
            TelbetixDataCellBuilder.builder().objK("7").value("Brass").build(),
            TelbetixDataCellBuilder.builder().objK("8").value("Titanium").build(),
            TelbetixDataCellBuilder.builder().objK("9").value("Glass").build(),
            TelbetixDataCellBuilder.builder().objK("10").value("Rubber").build(),
            TelbetixDataCellBuilder.builder().objK("11").value("Leather").build(),
            TelbetixDataCellBuilder.builder().objK("12").value("Wood").build(),
            TelbetixDataCellBuilder.builder().objK("13").value("Ceramics").build(),
            TelbetixDataCellBuilder.builder().objK("14").value("Silicone").build(),
            TelbetixDataCellBuilder.builder().objK("15").value("Acrylic").build(),
            TelbetixDataCellBuilder.builder().objK("16").value("Polyester").build(),
            TelbetixDataCellBuilder.builder().objK("17").value("Nylon").build(),
            TelbetixDataCellBuilder.builder().objK("18").value("Fiberglass").build(),
            TelbetixDataCellBuilder.builder().objK("19").value("Concrete").build(),
            TelbetixDataCellBuilder.builder().objK("20").value("Plywood").build(),
            TelbetixDataCellBuilder.builder().objK("21").value("Cardboard").build(),
            TelbetixDataCellBuilder.builder().objK("22").value("Wool").build(),
            TelbetixDataCellBuilder.builder().objK("23").value("Cotton").build(),
            TelbetixDataCellBuilder.builder().objK("24").value("Hemp").build(),
            TelbetixDataCellBuilder.builder().objK("25").value("Bamboo").build());

    /**
     * Creates one data entry for each of the seven form keys that getConfiguration defines, and
     * passes null as every value. The keys are added in a different order than in
     * getConfiguration; each key simply appears once in both.
     */
    static InputPanelData getData() {
        return InputPanelDataBuilder.builder()
                .withField(timeForm, InputPanelFieldDataBuilder.builder().withValue(null).build())
                .withField(dateForm, InputPanelFieldDataBuilder.builder().withValue(null).build())
                .withField(nameForm, InputPanelFieldDataBuilder.builder().withValue(null).build())
                .withField(chipForm, InputPanelFieldDataBuilder.builder().withValue(null).build())
                .withField(switchForm, InputPanelFieldDataBuilder.builder().withValue(null).build())
                .withField(multiCMBForm, InputPanelFieldDataBuilder.builder().withValue(null).build())
                .withField(editorForm, InputPanelFieldDataBuilder.builder().withValue(null).build())
                .build();
    }

    /**
     * Builds field definitions and a five-row layout whose section ids are borrowed from
     * MU_250_16E_Layout.layout. That layout must have at least five sections, each a
     * TelbetixLayoutSection, or the get calls or the casts below throw.
     */
    static InputPanelConfiguration getConfiguration() {

        // Only getId() is read from these sections. section1's id is given to both cells of the
        // first row: the name field and an empty cell after it.
        TelbetixLayoutSection section1 =
                (TelbetixLayoutSection) MU_250_16E_Layout.layout.getSections().get(0);
        TelbetixLayoutSection section2 =
                (TelbetixLayoutSection) MU_250_16E_Layout.layout.getSections().get(1);
        // section3 supplies the id for the third row, which has a single cell holding the switch
        // field.
        TelbetixLayoutSection section3 =
                (TelbetixLayoutSection) MU_250_16E_Layout.layout.getSections().get(2);
        // section4's id is shared by all three cells of the fourth row: date, then time, then an
        // empty cell.
        TelbetixLayoutSection section4 =
                (TelbetixLayoutSection) MU_250_16E_Layout.layout.getSections().get(3);
        // section5 supplies the id for the last row, where the editor field sits alone.
        TelbetixLayoutSection section5 =
                (TelbetixLayoutSection) MU_250_16E_Layout.layout.getSections().get(4);

        // Defines the seven fields, each built from its form key with a shape string passed
        // through unchanged. Only the multi-select field is given options (comboList). The layout
        // is a list of five horizontal sections, each holding child sections that carry a field or
        // nothing. Row one holds name, row two holds chips and the multi-select, row three holds
        // the switch, row four holds date and time, and row five holds the editor. Every
        // configured field is placed exactly once. For example, adding an eighth field would need
        // a withField call here, a reference to its key in one of the rows, and a matching entry
        // in getData.
        return InputPanelConfigurationBuilder.builder()
                .withField(nameForm,
                        InputPanelFieldBuilder.builder(nameForm).withTitle(name).withShape("ITX").build())
                .withField(timeForm,
                        InputPanelFieldBuilder.builder(timeForm).withTitle(time).withShape("TIM").build())
                .withField(dateForm,
                        InputPanelFieldBuilder.builder(dateForm).withTitle(date).withShape("CAL").build())
                .withField(chipForm,
                        InputPanelFieldBuilder.builder(chipForm).withTitle(chip).withShape("CHI").build())
                .withField(switchForm,
                        InputPanelFieldBuilder.builder(switchForm).withTitle(toggle).withShape("SWT").build())
                .withField(editorForm, InputPanelFieldBuilder.builder(editorForm).withShape("EDT").build())
                .withField(multiCMBForm, InputPanelFieldBuilder.builder(multiCMBForm).withTitle(multiCMB)
                        .withShape("CML").withOptions(comboList).build())
                .withLayout(InputPanelLayoutBuilder.builder()
                        .withSection(InputPanelLayoutSectionBuilder.builder().horizontal()
                                .withSection(InputPanelLayoutSectionBuilder.builder().withId(section1.getId())
                                        .withContent(InputPanelLayoutFieldBuilder.builder(nameForm).build())
                                        .build())
                                .withSection(
                                        InputPanelLayoutSectionBuilder.builder().withId(section1.getId()).build())
                                .build())
                        .withSection(InputPanelLayoutSectionBuilder.builder().horizontal()
                                .withSection(InputPanelLayoutSectionBuilder.builder().withId(section2.getId())
                                        .withContent(InputPanelLayoutFieldBuilder.builder(chipForm).build())
                                        .build())
                                .withSection(InputPanelLayoutSectionBuilder.builder().withId(section2.getId())
                                        .withContent(
                                                InputPanelLayoutFieldBuilder.builder(multiCMBForm).build())
                                        .build()).build())
                        .withSection(InputPanelLayoutSectionBuilder.builder().horizontal()
                                .withSection(InputPanelLayoutSectionBuilder.builder().withId(section3.getId())
                                        .withContent(InputPanelLayoutFieldBuilder.builder(switchForm).build())
                                        .build())
                                .build())
                        .withSection(InputPanelLayoutSectionBuilder.builder().horizontal()
                                .withSection(InputPanelLayoutSectionBuilder.builder().withId(section4.getId())
                                        .withContent(InputPanelLayoutFieldBuilder.builder(dateForm).build())
                                        .build())
                                .withSection(InputPanelLayoutSectionBuilder.builder().withId(section4.getId())
                                        .withContent(InputPanelLayoutFieldBuilder.builder(timeForm).build())
                                        .build())
                                .withSection(
                                        InputPanelLayoutSectionBuilder.builder().withId(section4.getId()).build())
                                .build())
                        .withSection(InputPanelLayoutSectionBuilder.builder().horizontal()
                                .withSection(InputPanelLayoutSectionBuilder.builder().withId(section5.getId())
                                        .withContent(
                                                InputPanelLayoutFieldBuilder.builder(editorForm).build())
                                        .build()).build()).build())
                .build();
    }
}
