/*
 * Builds ExecutionContexts for a user and an app from the app configuration. loadApps reads all
 * apps and attaches each one's program registry from its libraries. buildExecutionContext picks
 * the named app, creates a KokosUser and copies custom authentication parameters into the user's
 * properties. It then wires in a ServiceCaller.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.AppsConfigurationManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.registry.ProgramRegistryManager;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallerUtils {
	private static Logger logger = LoggerFactory.getLogger(CallerUtils.class);
	
	/**
	 * On any exception the error is logged and the map is returned as far as it got. It is null if
	 * the apps failed to load; otherwise only the apps handled before the failure have a registry.
	 */
	public static Map<String, App> loadApps() {
		Map<String, App> appsMap = null;
		try {
			appsMap = AppsConfigurationManager.load();

			for (String envKey : appsMap.keySet()) {
				App env = appsMap.get(envKey);
				env.setRegistry(ProgramRegistryManager.loadRegistries(env.getLibraries()));
			}

		} catch (Exception e) {
			logger.error("Cannot load environments. Initialization failed.", e);
		}
		return appsMap;
	}

	/**
	 * Loads the whole configuration and all registries on every call; the three-argument form
	 * reuses a map that is already loaded.
	 */
	public static ExecutionContext buildExecutionContext(String user_name, String app_name) {
		return buildExecutionContext(user_name, app_name, loadApps());
	}

	public static ExecutionContext buildExecutionContext(String user_name, String app_name, Map<String, App> appsMap) {
		App app = appsMap.get(app_name);
		ExecutionContext context = new ExecutionContext();
		KokosUser user = new KokosUser();
		user.setUsername(user_name);
		user.setApp(app_name);

		// Without custom authentication the user's properties are left unset.
		if (app.getAuthentication().getCustomAuthentication() != null) {
			Map<String, String> customAuthParams = RegexManager
					.parseKeyValueBetweenBrackets(app.getAuthentication().getCustomAuthentication().getServiceParams());

			user.setProperties(new HashMap<String, String>());
			for (String key : customAuthParams.keySet()) {
				// CCSID is stored under AS400_CCSID and other keys are kept as they are, so
				// {CCSID=X, LIB=Y} becomes {AS400_CCSID=X, LIB=Y}.
				if (key.equals("CCSID")) {
					user.getProperties().put("AS400_CCSID", customAuthParams.get("CCSID"));
				} else {
					user.getProperties().put(key, customAuthParams.get(key));
				}
			}
		}

		context.setUser(user);
		context.setApp(app);
		// Funs run from this context go through the SDK's service caller.
		context.setServiceCaller(new ServiceCaller());
		return context;
	}

}
