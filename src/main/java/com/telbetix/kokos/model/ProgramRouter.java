package com.telbetix.kokos.model;

import java.util.Map;

/**
 * {@link ProgramRouter} related to an existing copy.
 * An alternative RPG Program can be invoked when a MUTOCx (Execute course of action) copy is called by Kokos handler.
 * The router method offers the possibility to return a Java class substitute of the course of action implementation to use in the case being.
 */
public interface ProgramRouter {
	/**
	 * Route to the valid class implementation.
	 * @param copy copy in execution.
	 * @param paramsIn all the input params of the course of action execution.
	 * @return the name of the class realising the correct implementation.
	 */
	String route(Copy copy, Map<String, String> paramsIn);
}
