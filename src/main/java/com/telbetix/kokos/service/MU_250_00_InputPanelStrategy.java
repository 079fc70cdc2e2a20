/*
 * Drives an input panel with three text fields (name, surname, email) and a submit button. load
 * returns empty field data with the initial configuration. save reads the values from the
 * payload's after state, returns them as the new data with a rebuilt configuration, and adds a
 * message only when one is produced. The button's FUN sends the three field values as inputs I/02
 * to I/04. The field ids link the configuration, the layout and the data, so each id must be the
 * same in all three.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelConfiguration;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelConfigurationBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelData;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelDataBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelFieldBuilder;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelFieldData;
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
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

class MU_250_00_InputPanelStrategy extends KokosInputPanelStrategy {
	// Input panel field titles and ids
	final String fieldName = "Name";
	final String fieldNameForm = "NAME_FORM";
	final String fieldSurname = "Surname";
	final String fieldSurnameForm = "SURNAME_FORM";
	final String fieldEmail = "Email";
	final String fieldEmailForm = "EMAIL_FORM";
	/**
	 * Id of the button. It has no title, and its data value Submit is set in both getInitialData
	 * and getUpdatedData.
	 */
	final String newSubmitButtonForm = "NEW_SUBMIT";

	/**
	 * Each text field gets shape ITX and a data object whose third argument is the field id, while
	 * the button gets shape BTN and the FUN that references the three field ids in brackets. The
	 * layout is one section with one column, and each item takes one row with rowEnd one past
	 * rowStart. For example, name sits in rows 1 to 2 and the button in rows 4 to 5, while the
	 * section declares three grid rows.
	 */
	private InputPanelConfiguration getInitialConfiguration() {
		return InputPanelConfigurationBuilder.builder()
				.withField(fieldNameForm,
						InputPanelFieldBuilder.builder(fieldNameForm).withTitle(fieldName)
								.withShape("ITX").withObj(new TelbetixDataObj("", "", fieldNameForm))
								.build())
				.withField(fieldSurnameForm,
						InputPanelFieldBuilder.builder(fieldSurnameForm).withTitle(fieldSurname)
								.withObj(new TelbetixDataObj("", "", fieldSurnameForm)).withShape("ITX")
								.build())
				.withField(fieldEmailForm,
						InputPanelFieldBuilder.builder(fieldEmailForm).withTitle(fieldEmail)
								.withObj(new TelbetixDataObj("", "", fieldEmailForm)).withShape("ITX")
								.build())
				.withField(newSubmitButtonForm,
						InputPanelFieldBuilder.builder(newSubmitButtonForm).withShape("BTN")
								.withObj(new TelbetixDataObj("", "", newSubmitButtonForm))
								.withFun("F(EXB;MU_250_00;STR.REG) INPUT (I/02([" + fieldNameForm
										+ "]) I/03([" + fieldSurnameForm + "]) I/04([" + fieldEmailForm
										+ "]))")
								.build())
				.withLayout(InputPanelLayoutBuilder.builder()
						.withSection(InputPanelLayoutSectionBuilder.builder().withId("SECTION01")
								.withDim("5").withGridCols(1).withGridRows(3).withGap(1)
								.withContent(InputPanelLayoutFieldBuilder.builder(fieldNameForm)
										.withRowSpan(1).withRowStart(1).withRowEnd(2).build())
								.withContent(InputPanelLayoutFieldBuilder.builder(fieldSurnameForm)
										.withRowSpan(1).withRowStart(2).withRowEnd(3).build())
								.withContent(InputPanelLayoutFieldBuilder.builder(fieldEmailForm)
										.withRowSpan(1).withRowStart(3).withRowEnd(4).build())
								.withContent(InputPanelLayoutFieldBuilder.builder(newSubmitButtonForm)
										.withRowSpan(1).withRowStart(4).withRowEnd(5).build())
								.build())
						.build())
				.build();
	}

	/**
	 * The three text fields start empty and the button's value is Submit, keyed by the same ids as
	 * the configuration.
	 */
	private InputPanelData getInitialData() {
		return InputPanelDataBuilder.builder()
				.withField(fieldNameForm, InputPanelFieldDataBuilder.builder().build())
				.withField(fieldSurnameForm, InputPanelFieldDataBuilder.builder().build())
				.withField(fieldEmailForm, InputPanelFieldDataBuilder.builder().build())
				.withField(newSubmitButtonForm,
						InputPanelFieldDataBuilder.builder().withValue("Submit").build())
				.build();
	}

	/**
	 * Matches the initial configuration except that the text fields carry no data object and the
	 * section declares five grid rows.
	 */
	private InputPanelConfiguration getUpdatedConfiguration(InputPanelSavePayload payload) {
		InputPanelConfigurationBuilder IPConfigBuild = InputPanelConfigurationBuilder.builder()
				.withField(fieldNameForm,
						InputPanelFieldBuilder.builder(fieldNameForm).withTitle(fieldName)
								.withShape("ITX").build())
				.withField(fieldSurnameForm,
						InputPanelFieldBuilder.builder(fieldSurnameForm).withTitle(fieldSurname)
								.withShape("ITX").build())
				.withField(fieldEmailForm,
						InputPanelFieldBuilder.builder(fieldEmailForm).withTitle(fieldEmail)
								.withShape("ITX").build())
				.withField(newSubmitButtonForm, InputPanelFieldBuilder.builder(newSubmitButtonForm)
						.withShape("BTN")
						.withFun("F(EXB;MU_250_00;STR.REG) INPUT (I/02([" + fieldNameForm + "]) I/03(["
								+ fieldSurnameForm + "]) I/04([" + fieldEmailForm + "]))")
						.build());

		
		// Rows follow the same rule as the initial layout: item n spans from row n to row n+1.
		InputPanelLayoutSectionBuilder layoutSectionBuilder = InputPanelLayoutSectionBuilder.builder()
				.withId("SECTION01")
				.withDim("5")
				.withGridCols(1)
				.withGridRows(5)
				.withGap(1)
				.withContent(InputPanelLayoutFieldBuilder.builder(fieldNameForm)
						.withRowSpan(1)
						.withRowStart(1)
						.withRowEnd(2)
						.build())
				.withContent(InputPanelLayoutFieldBuilder.builder(fieldSurnameForm)
						.withRowSpan(1)
						.withRowStart(2)
						.withRowEnd(3)
						.build())
				.withContent(InputPanelLayoutFieldBuilder.builder(fieldEmailForm)
						.withRowSpan(1)
						.withRowStart(3)
						.withRowEnd(4)
						.build())
				.withContent(InputPanelLayoutFieldBuilder.builder(newSubmitButtonForm)
						.withRowSpan(1)
						.withRowStart(4)
						.withRowEnd(5)
						.build());
				
		// The layout is attached only after the section is built, and then the whole configuration
		// is built once.
		IPConfigBuild.withLayout(InputPanelLayoutBuilder.builder()
				.withSection(layoutSectionBuilder.build()).build());
		return IPConfigBuild.build();
	}

	/**
	 * Pairs the data returned from save with an optional message, where null means no message is
	 * sent.
	 */
	private static class ResponseData {
		private InputPanelMessage msgObj;
		private InputPanelData dtObj;

		public ResponseData(final InputPanelData dtObj, final InputPanelMessage msgObj) {
			this.setMsgObj(msgObj);
			this.setDtObj(dtObj);
		}

		public InputPanelMessage getMsgObj() {
			return msgObj;
		}

		public void setMsgObj(InputPanelMessage msgObj) {
			this.msgObj = msgObj;
		}

		public InputPanelData getDtObj() {
			return dtObj;
		}

		public void setDtObj(InputPanelData dtObj) {
			this.dtObj = dtObj;
		}
	}

	/**
	 * Copies each submitted text value from the payload's after state into new field data and
	 * resets the button value to Submit. All three field ids must be present among the after
	 * fields; a missing one yields null and the getValue call throws NullPointerException.
	 */
	private ResponseData getUpdatedData(InputPanelSavePayload payload) {
		InputPanelFieldData fieldNameValue = payload.getAfter().getFields().get(fieldNameForm);
		InputPanelFieldData fieldSurnameValue = payload.getAfter().getFields().get(fieldSurnameForm);
		InputPanelFieldData fieldEmailValue = payload.getAfter().getFields().get(fieldEmailForm);

		// Nothing in this method assigns a message, so the returned message stays null and save
		// adds none.
		InputPanelMessage newMessage = null;

		InputPanelDataBuilder dataBuilder = InputPanelDataBuilder.builder()
				.withField(fieldNameForm,
						InputPanelFieldDataBuilder.builder().withValue(fieldNameValue.getValue())
								.build())
				.withField(fieldSurnameForm,
						InputPanelFieldDataBuilder.builder().withValue(fieldSurnameValue.getValue())
								.build())
				.withField(fieldEmailForm,
						InputPanelFieldDataBuilder.builder().withValue(fieldEmailValue.getValue())
								.build())
				.withField(newSubmitButtonForm, InputPanelFieldDataBuilder.builder().withValue("Submit").build());

		return new ResponseData(dataBuilder.build(), newMessage);
	}

	/**
	 * Pairs the empty initial data with the initial configuration.
	 */
	@Override
	public InputPanelLoadResponse load() {
		return InputPanelLoadResponseBuilder.builder().withData(getInitialData())
				.withConfiguration(getInitialConfiguration()).build();
	}

	/**
	 * Builds the save response from the returned values and the updated configuration.
	 */
	@Override
	public InputPanelSaveResponse save(InputPanelSavePayload payload) {
		ResponseData rsp = getUpdatedData(payload);

		InputPanelSaveResponseBuilder IPSaveRespBuild = InputPanelSaveResponseBuilder.builder()
				.withData(rsp.getDtObj()).withConfiguration(getUpdatedConfiguration(payload));
		// withMessage is called only for a non-null message, so with the data built above the
		// response carries no message.
		if (rsp.getMsgObj() != null) {
			IPSaveRespBuild.withMessage(rsp.getMsgObj());
		}

		return IPSaveRespBuild.build();

	}

}
