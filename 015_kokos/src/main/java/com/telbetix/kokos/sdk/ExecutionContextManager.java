/*
 * Turns an ExecutionContextDTO into a ready ExecutionContext for running a FUN. The mapped context
 * first gets its app's data sources, loaded from the app libraries and the user. Then come the
 * session's variables, then those variables written into the data sources, then the three standard
 * data sources, and last the service caller. Each step reads what the step before it stored on the
 * context, so the order matters.
 */
package com.telbetix.kokos.sdk;

import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.VariableContext;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContextManager {

	public static ExecutionContext createContext(ExecutionContextDTO contextDTO, IServiceCaller serviceCaller) throws Exception {
		return createContext(ExecutionContextMapper.fromDTO(contextDTO), serviceCaller);
	}

	/**
	 * Variables are read from the session before substitution because
	 * replaceVariablesInDatasources needs them; the standard sources are added after it, so
	 * substitution never touches them.
	 */
	private static ExecutionContext createContext(ExecutionContext context, IServiceCaller serviceCaller) throws Exception {
		context.getApp().setDataSources(
				DataSourceConfigurationManager.loadAtRuntime(context.getApp().getLibraries(), context.getUser()));

		VariableContext variableContext = new VariableContext();
		variableContext.setVariables(new SessionDAO(context.getUser().getSessionId()).readVariables());
		context.setVariableContext(variableContext);

		context.getApp().setDataSources(DataSourceConfigurationManager
				.replaceVariablesInDatasources(context.getApp().getDataSources(), variableContext.getVariables()));
		
		Map<String, DataSource> defaultDatasources=getDataSourceMap();
		// putAll replaces any loaded data source whose ID equals a standard source's ID.
		context.getApp().getDataSources().putAll(defaultDatasources);
		
		context.setServiceCaller(serviceCaller);
		return context;
	}
	
	
	/**
	 * Builds a fresh map on every call, keyed by each standard source's getId. If two standard
	 * sources share an ID the later put wins, so key-value beats document and document beats
	 * relational.
	 */
	private static Map<String, DataSource> getDataSourceMap(){
		Map<String, DataSource> defaultDatasources=new HashMap<>();
		
		RelationalDatabaseDataSource relationalDbDs = DataSourceConfigurationManager.getStandardRelationalDBDataSource();
		DocumentDatabaseDataSource documentDbDs = DataSourceConfigurationManager.getStandardDocumentDBDataSource();
		KeyValueDatabaseDataSource keyValueDbDs = DataSourceConfigurationManager.getStandardKeyValueDBDataSource();
		
		defaultDatasources.put(relationalDbDs.getId(), relationalDbDs);
		defaultDatasources.put(documentDbDs.getId(), documentDbDs);
		defaultDatasources.put(keyValueDbDs.getId(), keyValueDbDs);
		
		return defaultDatasources;
	}

}
