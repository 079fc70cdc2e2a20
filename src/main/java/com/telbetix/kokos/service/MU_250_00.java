/*
 * Registers a person from a bracketed key-value input under the STR.REG service method. It
 * validates the input, saves it as an entity marked I/05(inactive), then starts a registration
 * workflow for the new entity and publishes an event.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.inputpanel.KokosInputPanelService;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixTable;
import com.telbetix.kokos.sdk.util.RegexManager;

public class MU_250_00 extends KokosInputPanelService{
	
	/**
	 * The input panel strategy is handed to the parent service.
	 */
	public MU_250_00() {
		super(new MU_250_00_InputPanelStrategy());
	}

	@ServiceMethod("STR.REG")
	public void startSubscription(Fun fun, ExecutionContext context) throws Exception {
		String input = fun.getINPUT();
		String name = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get("I/02");
		String surname = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get("I/03");
		String email = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get("I/04");
		// The bracket check runs only after name, surname and email have been read.
		if (!RegexManager.hasBalancedBrackets(input)) {
			throw new IllegalArgumentException("Invalid characters in registration data");
		}
		// A caller may not supply I/05, since the save step appends I/05(inactive) itself.
		if (RegexManager.parseKeyValueBetweenBrackets(input).get("I/05") != null) {
			throw new IllegalArgumentException("Invalid registration data");
		}
		// Needs an "@" and a "." somewhere after it.
		if (email.indexOf("@") < 0 || email.indexOf(".", email.indexOf("@")) < 0) {
			throw new IllegalArgumentException("Invalid email in registration data");
		}
		String emailDomain = email.substring(email.indexOf("@"));
		String inputDomain = emailDomain.substring(emailDomain.indexOf("@") + 1, emailDomain.indexOf("."));

		Fun saveEntity = Fun
				.fromString("F(EXB;LOA40_SI;IMP.DAT) 1(CFWF180004;;) P(AziExe(01)) INPUT(DetExe(1) InzDat("+input+"I/05(inactive)))");
		TelbetixDataTable d = this.executeFun(saveEntity, TelbetixDataTable.class);
		// The saved entity's key comes from the RetOgg cell of the first returned row.
		String EntityId = d.getRows().get(0).getCells().get("RetOgg").getObj().getK();

		Fun startWf = Fun.fromString("F(EXB;" + "WF_180_00" + ";STR.WF) INPUT(Workflow(" + "registrazione-referente-workflow" + ") Id("
				+ EntityId + ") Name(" + name + ") Surname(" + surname + ") Email(" + email + ") Type(" + inputDomain + "))");

		Fun pubEvent = Fun.fromString("F(EXB;" + "WF_180_00" + ";PUB.EV) INPUT(Name(" + "_Registrazione_referente_Creazione" + ") Key(1))");

		// The workflow is started before the event is published.
		this.executeFun(startWf, TelbetixTable.class);
		this.executeFun(pubEvent, TelbetixTable.class);

	}
}
