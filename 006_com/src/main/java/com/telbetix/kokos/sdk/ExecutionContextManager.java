/*
 * Builds the per-call ExecutionContext from its DTO form by wrapping the user, app and batch
 * context and resolving the language from the locale. Data sources are filled in layers on the
 * app: first those configured for the user's app, then, for develop apps, a runtime load that
 * replaces them, and finally the standard document and key-value data sources merged on top.
 * Session variables are read by the user's session id between those steps.
 */
package com.telbetix.kokos.sdk;

import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.VariableContext;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.lang.LanguageManager;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContextManager {

	public static ExecutionContext createContext(ExecutionContextDTO executionContextDTO) throws Exception {
		ExecutionContext context = new ExecutionContext();
		
		KokosUser user = new KokosUser(executionContextDTO.getUser());
		App app = new App(executionContextDTO.getApp());

		context.setUser(user);
		context.setApp(app);

		context.setLocale(executionContextDTO.getLocale());
		// The language comes from the LanguageManager singleton initialised with the same locale
		// that was stored on the line above.
		context.setLanguage(LanguageManager.getInstance().init(executionContextDTO.getLocale()));

		context.setBatchContext(new BatchContext(executionContextDTO.getBatchContext()));
		

		// we load data sources reading conf
		if (MicroExecutorBaseConfiguration.getInstance().getApps().containsKey(executionContextDTO.getUser().getApp())) {
			// The lookup key is the app named on the user DTO, not the app DTO; when it is absent
			// the app keeps whatever data sources its own constructor gave it.
			context.getApp().setDataSources(MicroExecutorBaseConfiguration.getInstance().getApps().get(executionContextDTO.getUser().getApp()).getDataSources());
		}
		
	    // real-time load
		if (context.getApp().getDevelop() == true) {
			// Develop apps replace the configured map entirely with sources loaded from the app's
			// libraries for this user.
			context.getApp().setDataSources(DataSourceConfigurationManager.loadAtRuntime(context.getApp().getLibraries(), context.getUser()));
		}
		
		// load session variables
		VariableContext variableContext = new VariableContext();
		// Variables come from the session store keyed by the user's session id.
		variableContext.setVariables(new SessionDAO(executionContextDTO.getUser().getSessionId()).readVariables());
		
		context.setVariableContext(variableContext);
		
		// add the standard data sources: document db and key-value db
		Map<String, DataSource> defaultDatasources = new HashMap<>();
	    DocumentDatabaseDataSource documentDbDs = DataSourceConfigurationManager.getStandardDocumentDBDataSource();
	    KeyValueDatabaseDataSource keyValueDbDs = DataSourceConfigurationManager.getStandardKeyValueDBDataSource();	    
	    // These entries are merged into the app's map last, so a data source with the same id set
	    // earlier is overwritten; that merge needs the app's map to be non-null and writable.
	    defaultDatasources.put(documentDbDs.getId(), documentDbDs);
	    defaultDatasources.put(keyValueDbDs.getId(), keyValueDbDs);
	    
	    // adding final datasources
	    context.getApp().getDataSources().putAll(defaultDatasources);
		
		return context;
	}	
}
