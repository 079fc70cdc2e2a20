/*
 * Exposes formula evaluation as an SDK tool: it hands a variable map and an expression to a
 * FormulaResolver and returns the resolver's string result.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;
import com.telbetix.kokos.sdk.variable.FormulaResolver;

import java.util.Map;

@SdkTool(name = "Formula", description = "Formula tool is used to evaluate/manipulate formula. A formula expression " + 
										 "is a string representing some calculations that are carried out using variables.")
public class FormulaDataToolManager extends DataToolManager {
	
	@SdkToolMethod(description = "Evaluates a formula expression by using some variables.",
			params = { @SdkToolMethod.Param(name = "variables", description = "Variables to be used.", type = "java.util.Map<String, String>"), 
					   @SdkToolMethod.Param(name = "expression", description = "The expression to be evaluated.")},
			returns = "String") 
	public String resolve(Map<String, String> variables, String expression) {
		// A new resolver per call keeps one call's variables out of the next, because the instance
		// holds them between setVariables and resolve.
		FormulaResolver resolver = new FormulaResolver();
		resolver.setVariables(variables);
		return resolver.resolve(expression);
	}
}
