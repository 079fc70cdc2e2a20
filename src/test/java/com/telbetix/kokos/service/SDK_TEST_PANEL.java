/*
 * Serves an input panel through a strategy handed to the superclass. Load builds the panel's
 * configuration, a single NAME text field in section S1, together with its starting data Ann. Save
 * answers a message, the same configuration and new data. Save calls load again for the
 * configuration, so the layout drawn after saving always matches the one first opened.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.inputpanel.KokosInputPanelService;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelConfigurationBuilder;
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
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

/**
 * An input panel the tests open (*INIT) and save (*UPDATE): one field, NAME, in one section; a
 * save answers a message and draws the panel again with the name in capitals.
 */
public class SDK_TEST_PANEL extends KokosInputPanelService {

    public SDK_TEST_PANEL() {
        super(new KokosInputPanelStrategy() {
            @Override
            public InputPanelLoadResponse load() {
                // Configuration and data are separate: the field is declared once with its shape
                // ITX, placed in the layout by its name, and given its value in the data part.
                return InputPanelLoadResponseBuilder.builder()
                        .withConfiguration(InputPanelConfigurationBuilder.builder()
                                .withField("NAME", InputPanelFieldBuilder.builder("NAME").withTitle("Name").withShape("ITX").build())
                                .withLayout(InputPanelLayoutBuilder.builder()
                                        .withSection(InputPanelLayoutSectionBuilder.builder().withId("S1")
                                                .withContent(InputPanelLayoutFieldBuilder.builder("NAME").build()).build())
                                        .build())
                                .build())
                        .withData(InputPanelDataBuilder.builder()
                                .withField("NAME", InputPanelFieldDataBuilder.builder().withValue("Ann").build()).build())
                        .build();
            }

            @Override
            public InputPanelSaveResponse save(InputPanelSavePayload payload) {
                // After holds the submitted values and before holds the ones last drawn; with Ann
                // changed to bob, the message is Saved bob (was Ann) and the panel shows BOB.
                String name = (String) payload.getAfter().getFields().get("NAME").getValue();
                String was = (String) payload.getBefore().getFields().get("NAME").getValue();
                // The message is INFO in PN mode, and the returned data replaces the submitted
                // name with its upper-case form.
                return InputPanelSaveResponseBuilder.builder()
                        .withMessage(new InputPanelMessage("Saved " + name + " (was " + was + ")",
                                TelbetixMessage.TelbetixMessageGravity.INFO, TelbetixMessage.TelbetixMessageMode.PN))
                        .withConfiguration(load().getConfiguration())
                        .withData(InputPanelDataBuilder.builder()
                                .withField("NAME", InputPanelFieldDataBuilder.builder().withValue(name.toUpperCase()).build()).build())
                        .build();
            }
        });
    }
}
