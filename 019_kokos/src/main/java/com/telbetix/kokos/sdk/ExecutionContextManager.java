/*
 * Builds an ExecutionContext from a DTO received from outside. User, app, locale, language and
 * batch context are filled first. The app's data sources are then assembled in stages: taken from
 * the base configuration when the user's app is configured there, reloaded at runtime from the app
 * libraries and user, filled with session variables, and finally topped with the two standard data
 * sources. The service caller is attached last, so the context is complete only on return.
 */
package com.telbetix.kokos.sdk;

import com.telbetix.kokos.sdk.caller.IServiceCaller;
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

	/**
	 * Create an ExecutionContext starting from a DTO
	 *
	 * @param executionContextDTO from external environment
	 * @param serviceCaller       a caller of NodeExecutor functions
	 * @return executionContext the execution context
	 */
	public static ExecutionContext createContext(ExecutionContextDTO executionContextDTO, IServiceCaller serviceCaller) throws Exception {
		ExecutionContext context = new ExecutionContext();
		context.setUser(new KokosUser(executionContextDTO.getUser()));
		context.setApp(new App(executionContextDTO.getApp()));
		context.setLocale(executionContextDTO.getLocale());
		context.setLanguage(LanguageManager.getInstance().init(executionContextDTO.getLocale()));
		context.setBatchContext(new BatchContext(executionContextDTO.getBatchContext()));
		
		// The lookup key is the app named on the DTO's user, not the id of the App object built
		// above; when no configured app matches, this step is skipped.
		if (MicroExecutorBaseConfiguration.getInstance().getApps().containsKey(executionContextDTO.getUser().getApp())) {
			context.getApp().setDataSources(MicroExecutorBaseConfiguration.getInstance().getApps().get(executionContextDTO.getUser().getApp()).getDataSources());
		}
		
		// Datasource replacement
		context.getApp().setDataSources(DataSourceConfigurationManager.loadAtRuntime(context.getApp().getLibraries(), context.getUser()));
		VariableContext variableContext = new VariableContext();
		// Variables are read for the DTO user's session id, and they must be loaded before the
		// substitution below, which fills data source settings from them.
		variableContext.setVariables(new SessionDAO(executionContextDTO.getUser().getSessionId()).readVariables());
		context.setVariableContext(variableContext);
		context.getApp().setDataSources(DataSourceConfigurationManager.replaceVariablesInDatasources(context.getApp().getDataSources(), variableContext.getVariables()));
		
		// add standard datasources for registry and tracking. Standard datasources cannot be overriden by app datasources
		Map<String, DataSource> defaultDatasources = new HashMap<>();
		DocumentDatabaseDataSource documentDbDs = DataSourceConfigurationManager.getStandardDocumentDBDataSource();
		KeyValueDatabaseDataSource keyValueDbDs = DataSourceConfigurationManager.getStandardKeyValueDBDataSource();
		defaultDatasources.put(documentDbDs.getId(), documentDbDs);
		defaultDatasources.put(keyValueDbDs.getId(), keyValueDbDs);
		// putAll runs after variable substitution, so the two standard entries replace any app
		// data source with the same id and never go through variable substitution themselves.
		context.getApp().getDataSources().putAll(defaultDatasources); // this will override any previous conf
		
		context.setServiceCaller(serviceCaller);
		return context;
	}
	
}
