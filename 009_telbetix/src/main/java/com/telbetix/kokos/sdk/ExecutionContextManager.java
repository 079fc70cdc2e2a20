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
import com.telbetix.kokos.sdk.model.dto.PropertiesExecutionContextDTO;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContextManager {

    /**
     * Maps the DTO to a model context and then completes it through the shared private builder.
     */
    public static ExecutionContext createContext(ExecutionContextDTO executionContextDTO, IServiceCaller serviceCaller) throws Exception {
        ExecutionContext executionContext = ExecutionContextMapper.fromDTO(executionContextDTO);
        return createContext(executionContext, serviceCaller);
    }

    /**
     * Same as the other overload, but for the properties-based DTO; both overloads end in the same
     * private builder.
     */
    public static ExecutionContext createContext(PropertiesExecutionContextDTO executionContextDTO, IServiceCaller serviceCaller) throws Exception {
        ExecutionContext executionContext = ExecutionContextMapper.fromDTO(executionContextDTO);
        return createContext(executionContext, serviceCaller);
    }

    /**
     * The order of steps matters. Data sources are loaded first, then session variables are read,
     * then those variables are resolved into the data sources. Standard databases go in last so
     * their ids win over any entry with the same id.
     */
    private static ExecutionContext createContext(ExecutionContext executionContext, IServiceCaller serviceCaller) throws Exception {
        // caricamento a runtime delle configurazioni delle data source, in base al contesto
        executionContext.getApp().setDataSources(DataSourceConfigurationManager.loadAtRuntime(executionContext.getApp().getLibraries(), executionContext.getUser()));

        // caricamento variabili
        VariableContext variableContext = new VariableContext();
        // Session variables must be read before replaceVariablesInDatasources, because that call
        // needs them to resolve the data source values.
        variableContext.setVariables(new SessionDAO(executionContext.getUser()).readVariables());
        executionContext.setVariableContext(variableContext);

        // ora che ho definito le variabili, le utilizzo per risolvere i valori delle variabili
        executionContext.getApp().setDataSources(DataSourceConfigurationManager.replaceVariablesInDatasources(executionContext.getApp().getDataSources(), variableContext.getVariables()));

        // inserisco nelle datasource dell'applicazione i tre tipi di database "standard" presenti nell'infrastruttura (relazionale, document, key
        // value)
        Map<String, DataSource> defaultDatasources = new HashMap<>();
        RelationalDatabaseDataSource relationalDbDs = DataSourceConfigurationManager.getStandardRelationalDBDataSource();
        DocumentDatabaseDataSource documentDbDs = DataSourceConfigurationManager.getStandardDocumentDBDataSource();
        KeyValueDatabaseDataSource keyValueDbDs = DataSourceConfigurationManager.getStandardKeyValueDBDataSource();
        defaultDatasources.put(relationalDbDs.getId(), relationalDbDs);
        defaultDatasources.put(documentDbDs.getId(), documentDbDs);
        defaultDatasources.put(keyValueDbDs.getId(), keyValueDbDs);
        // putAll overwrites any library-defined data source that uses one of the three standard
        // ids, so the infrastructure databases always take precedence.
        executionContext.getApp().getDataSources().putAll(defaultDatasources);

        // The service caller is attached last, after the context is fully populated.
        executionContext.setServiceCaller(serviceCaller);
        return executionContext;
    }


}
