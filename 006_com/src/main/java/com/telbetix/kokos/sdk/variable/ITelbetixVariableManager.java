/*
 * Resolves variable references inside text expressions for one FUN call and one execution context.
 * The constructor seeds a key-to-value map from the FUN's component, service, method, six object
 * triples, parsed P and INPUT pairs, and user data. resolve then parses an expression, fills any
 * key missing from the map through the two abstract callbacks that subclasses supply, and
 * substitutes HTML-escaped values into the text. Resolved values stay in the map, so later calls
 * can reuse them, and setupEntity must be called before any OA-prefixed variable can be resolved.
 */
package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ITelbetixVariableManager implements ITelbetixVariableCallback {


	/**
	 * Each FUN_OG and AM entry is a prefix name plus a fixed suffix, and the constructor uses it
	 * verbatim as a map key. FUN_P_VAR and FUN_INPUT_VAR instead hold a pattern with one capture
	 * group that matches any non-blank name after the prefix.
	 */
	public enum TelbetixVariableDictionary {
		FUN_OG_CO(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".CO", "FUN Component"),

		FUN_OG_FU(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".FU", "FUN Service"),

		FUN_OG_ME(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".ME", "FUN Method"),

		FUN_OG_T1(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T1", "Object type 1 of FUN"),

		FUN_OG_P1(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P1", "Object parameter 1 of FUN"),

		FUN_OG_K1(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K1", "Object code 1 of FUN"),

		FUN_OG_T2(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T2", "Object type 2 of FUN"),

		FUN_OG_P2(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P2", "Object parameter 2 of FUN"),

		FUN_OG_K2(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K2", "Object code 2 of FUN"),

		FUN_OG_T3(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T3", "Object type 3 of FUN"),

		FUN_OG_P3(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P3", "Object parameter 3 of FUN"),

		FUN_OG_K3(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K3", "Object code 3 of FUN"),

		FUN_OG_T4(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T4", "Object type 4 of FUN"),

		FUN_OG_P4(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P4", "Object parameter 4 of FUN"),

		FUN_OG_K4(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K4", "Object code 4 of FUN"),

		FUN_OG_T5(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T5", "Object type 5 of FUN"),

		FUN_OG_P5(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P5", "Object parameter 5 of FUN"),

		FUN_OG_K5(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K5", "Object code 5 of FUN"),

		FUN_OG_T6(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T6", "Object type 6 of FUN"),

		FUN_OG_P6(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P6", "Object parameter 6 of FUN"),

		FUN_OG_K6(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K6", "Object code 6 of FUN"),

		FUN_P_VAR(TelbetixVariable.TelbetixVariablePrefix.FUN_P.getName()+"\\.(\\S+)", "Variable in FUN P"),

		FUN_INPUT_VAR(TelbetixVariable.TelbetixVariablePrefix.FUN_INPUT.getName()+"\\.(\\S+)", "Variable in FUN INPUT"),

		AM_DV(TelbetixVariable.TelbetixVariablePrefix.AM.getName()+".DV","Device"),

		AM_UT(TelbetixVariable.TelbetixVariablePrefix.AM.getName()+".UT","User"),

		AM_LL(TelbetixVariable.TelbetixVariablePrefix.AM.getName()+".LL","Environment name"),

		AM_DT(TelbetixVariable.TelbetixVariablePrefix.AM.getName()+".DT","Date YYYYmmDD");

		private String regex;
		private String description;

		TelbetixVariableDictionary(final String regex, final String description) {
			this.setRegex(regex);
			this.setDescription(description);
		}

		public String getRegex() {
			return regex;
		}

		public void setRegex(String regex) {
			this.regex = regex;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}

	/**
	 * Holds the full variable key and its value, and is shared by the constructor and every
	 * resolve call. Entries are never removed, so a non-null value resolved once is served from
	 * here on later calls.
	 */
	private Map<String, String> variables = new HashMap<>();

	private final Fun fun;

	private final ExecutionContext context;

	/**
	 * Entity coordinates for OA lookups. All three stay null until setupEntity is called.
	 */
	private String entityType = null;
	private String entityParameter = null;
	private String entityCode = null;

	public ITelbetixVariableManager(final Fun fun, final ExecutionContext context) {
		this.fun = fun;
		this.context = context;

		// Each of getObj1 to getObj6 is dereferenced here, so all six objects must be non-null
		// when the manager is built.
		variables.put(TelbetixVariableDictionary.FUN_OG_CO.getRegex(), fun.getComponent());
		variables.put(TelbetixVariableDictionary.FUN_OG_FU.getRegex(), fun.getService());
		variables.put(TelbetixVariableDictionary.FUN_OG_ME.getRegex(), fun.getFunction());
		variables.put(TelbetixVariableDictionary.FUN_OG_T1.getRegex(), fun.getObj1().getT());
		variables.put(TelbetixVariableDictionary.FUN_OG_P1.getRegex(), fun.getObj1().getP());
		variables.put(TelbetixVariableDictionary.FUN_OG_K1.getRegex(), fun.getObj1().getK());
		variables.put(TelbetixVariableDictionary.FUN_OG_T2.getRegex(), fun.getObj2().getT());
		variables.put(TelbetixVariableDictionary.FUN_OG_P2.getRegex(), fun.getObj2().getP());
		variables.put(TelbetixVariableDictionary.FUN_OG_K2.getRegex(), fun.getObj2().getK());
		variables.put(TelbetixVariableDictionary.FUN_OG_T3.getRegex(), fun.getObj3().getT());
		variables.put(TelbetixVariableDictionary.FUN_OG_P3.getRegex(), fun.getObj3().getP());
		variables.put(TelbetixVariableDictionary.FUN_OG_K3.getRegex(), fun.getObj3().getK());
		variables.put(TelbetixVariableDictionary.FUN_OG_T4.getRegex(), fun.getObj4().getT());
		variables.put(TelbetixVariableDictionary.FUN_OG_P4.getRegex(), fun.getObj4().getP());
		variables.put(TelbetixVariableDictionary.FUN_OG_K4.getRegex(), fun.getObj4().getK());
		variables.put(TelbetixVariableDictionary.FUN_OG_T5.getRegex(), fun.getObj5().getT());
		variables.put(TelbetixVariableDictionary.FUN_OG_P5.getRegex(), fun.getObj5().getP());
		variables.put(TelbetixVariableDictionary.FUN_OG_K5.getRegex(), fun.getObj5().getK());
		variables.put(TelbetixVariableDictionary.FUN_OG_T6.getRegex(), fun.getObj6().getT());
		variables.put(TelbetixVariableDictionary.FUN_OG_P6.getRegex(), fun.getObj6().getP());
		variables.put(TelbetixVariableDictionary.FUN_OG_K6.getRegex(), fun.getObj6().getK());

		// Parsed pairs are stored under the prefix name, a dot and the parsed key, so a P pair
		// with key A is found later under the P prefix name followed by ".A".
		Map<String, String> pVariables = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
		for(String pVarKey: pVariables.keySet()) variables.put(TelbetixVariable.TelbetixVariablePrefix.FUN_P.getName()+"."+pVarKey, pVariables.get(pVarKey));

		Map<String, String> inputVariables = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		for(String inputVarKey: inputVariables.keySet()) variables.put(TelbetixVariable.TelbetixVariablePrefix.FUN_INPUT.getName()+"."+inputVarKey, inputVariables.get(inputVarKey));

		variables.put(TelbetixVariableDictionary.AM_DV.getRegex(), context.getUser().getDevice());
		variables.put(TelbetixVariableDictionary.AM_UT.getRegex(), context.getUser().getUsername());
		variables.put(TelbetixVariableDictionary.AM_LL.getRegex(), context.getUser().getApp());
		// The date is formatted once, at construction, as an eight-digit year, month and day with
		// no separators, so a manager kept past midnight keeps the earlier date.
		variables.put(TelbetixVariableDictionary.AM_DT.getRegex(), new SimpleDateFormat("yyyyMMdd").format(new Date()));

	}


	/**
	 * For each key, lookup goes first to the cache, then by prefix to the OA callback, to the G00
	 * callback, or to an empty string for any other prefix. Throws when an OA variable is not
	 * cached and no complete entity is set up, and passes on any exception from a callback.
	 */
	public String resolve(final String expression) throws Exception {

		Map<String, TelbetixVariable> vars = RegexManager.parseTelbetixVariableExpression(expression);

		Map<String, String> replacements = new HashMap<>();

		for(String key : vars.keySet()) {

			TelbetixVariable v = vars.get(key);

			String value = variables.get(key);

			if(value == null) {
				switch(v.getPrefix()) {
				case OA: {
					if(entityType != null && entityParameter != null && entityCode != null) {
						final Map<String, String> oavs = resolveFromEntityOav(context, entityType, entityParameter, entityCode, v.getName());
						// Every entry the callback returns is cached, not only the requested one,
						// so one entity lookup can serve later OA keys. If the requested key is
						// absent from the result, it resolves to an empty string and is cached
						// that way.
						oavs.entrySet().forEach(entry -> variables.put(entry.getKey(), entry.getValue()));
						value = variables.get(key) != null ? variables.get(key) : "";
						variables.put(key, value);
						break;
					}
					// Reached only when at least one of the three entity fields is still null.
					throw new Exception("You can setup entity if you want to resolve OAV variable");
				}
				case G00: {
					// The callback may return null. The null is stored, but a null entry reads as
					// missing, so the callback runs again on the next call while the replacement
					// below falls back to an empty string.
					value = resolveFromCache(context, v.getName());
					break;
				}
				default: {
					value = "";
				}
				}
			}

			variables.put(key, value);
			// Null becomes an empty string here so that the quoting and escaping below never
			// receive null.
			replacements.put(key, value != null ? value : "");
		}

		StringBuilder result = new StringBuilder(expression);

		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			// The key is quoted so it matches literally. The value is first made literal for
			// replaceAll and then HTML-escaped, so a value a<b&c is inserted as a&lt;b&amp;c. Keys
			// are applied in map iteration order, and each pass works on the text produced by the
			// previous one.
			String pattern = Pattern.quote(entry.getKey());
			String replacementValue = escapeSpecialCharacters(Matcher.quoteReplacement(entry.getValue()));
			result = new StringBuilder(result.toString().replaceAll(pattern, replacementValue));
		}

		return result.toString();
	}

	/**
	 * Replaces &, <, >, the double quote and the single quote with HTML entities. & goes first so
	 * that the ampersands of the later entities are not escaped a second time.
	 */
	private String escapeSpecialCharacters(String input) {
		return input.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	public Fun getFun() {
		return fun;
	}

	public ExecutionContext getContext() {
		return context;
	}

	/**
	 * Sets the entity used by OA lookups in resolve. If any of the three is null, OA resolution
	 * keeps throwing.
	 */
	public void setupEntity(final String entityType, final String entityParameter, final String entityCode) {
		this.entityType = entityType;
		this.entityParameter = entityParameter;
		this.entityCode = entityCode;
	}

	/**
	 * Implemented by subclasses to return the OAV values for the given entity and name. resolve
	 * caches every returned entry and then reads the requested key, so keys must be full variable
	 * keys.
	 */
	@Override
	public abstract Map<String, String> resolveFromEntityOav(ExecutionContext context, String entityType,
			String entityParameter, String entityCode, String name) throws Exception;

	/**
	 * Implemented by subclasses to return a G00 variable's value by name. A null result becomes an
	 * empty replacement.
	 */
	@Override
	public abstract String resolveFromCache(ExecutionContext context, String name) throws Exception;

}
