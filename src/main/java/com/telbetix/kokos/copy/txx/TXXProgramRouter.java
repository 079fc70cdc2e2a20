package com.telbetix.kokos.copy.txx;

import com.telbetix.kokos.model.Copy;
import com.telbetix.kokos.model.ProgramRouter;

import java.util.Map;

/**
 * Router implementation to be set in context of the execution of TXX copy.
 */
public class TXXProgramRouter implements ProgramRouter {
	
	@Override
	public String route(Copy copy, Map<String, String> paramsIn) {
		// A missing "OP" key yields null and throws NullPointerException; trimming lets padded
		// values such as "ADD  " still match.
		String operation = paramsIn.get("OP").trim();
		if ("ADD".equals(operation)) {
			return "MUTXXA";
		} else if ("SUB".equals(operation)) {
			return "MUTXXB";
		} else {
			// Any operation other than ADD or SUB, including an empty one, routes to no program.
			return null;
		}
	}
	
}
