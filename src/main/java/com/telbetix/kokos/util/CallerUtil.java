/*
 * Builds an ExecutionContext holding a new KokosUser for the given names and the given App.
 */
package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;

public class CallerUtil {

	public static ExecutionContext buildExecutionContext(App environment, String user_name, String env_name) {
		ExecutionContext executionContext = new ExecutionContext();
		KokosUser user = new KokosUser();
		user.setUsername(user_name);
		// The env_name string, not the App object, becomes the user's app value.
		user.setApp(env_name);
		executionContext.setUser(user);
		executionContext.setApp(environment);
		return executionContext;
	}
}
