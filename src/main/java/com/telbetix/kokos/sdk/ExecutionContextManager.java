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

    private static final java.util.regex.Pattern APP_VERSION_PATH = java.util.regex.Pattern.compile("^/api/([a-zA-Z0-9_\\-]+)/(v\\d+)(/.*)?$");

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



    /**
     * The context of a request on a route under /api/{app}/{vN}: the app of this micro executor
     * named in the path, the version of the path, the user and batch of the v3 headers (see
     * createContextDTO). An unknown app or a path without app and version is an
     * IllegalArgumentException.
     */
    public static ExecutionContext createContext(org.eclipse.jetty.server.Request request, IServiceCaller serviceCaller) throws Exception {
        java.util.regex.Matcher matcher = APP_VERSION_PATH.matcher(org.eclipse.jetty.server.Request.getPathInContext(request));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("no app and version in " + org.eclipse.jetty.server.Request.getPathInContext(request));
        }
        ExecutionContext context = createContext(createContextDTO(request, matcher.group(1)), serviceCaller);
        context.setVersion(matcher.group(2));
        return context;
    }

    /**
     * The context of a v3 request for the given app of this micro executor: the user and batch of
     * the X-Data-Auth, X-Data-Auth-Properties and X-Data-Batch headers (each a JSON object, Base64
     * encoded). An unknown app or a header that can't be read is an IllegalArgumentException.
     */
    public static ExecutionContextDTO createContextDTO(org.eclipse.jetty.server.Request request, String appId) {
        Map<String, com.telbetix.kokos.sdk.model.App> apps = com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration.getInstance().getApps();
        com.telbetix.kokos.sdk.model.App app = apps != null ? apps.get(appId) : null;
        if (app == null) {
            throw new IllegalArgumentException("unknown app " + appId);
        }
        ExecutionContextDTO dto = new ExecutionContextDTO();
        dto.setApp(com.telbetix.kokos.sdk.util.mapper.AppMapper.toDTO(app));
        dto.setUser(com.telbetix.kokos.sdk.util.mapper.KokosUserMapper.toDTO(com.telbetix.kokos.sdk.util.mapper.KokosUserMapper.fromDTO(
                new com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO(header(request, com.telbetix.kokos.sdk.util.HeaderManager.V3.AUTH),
                        header(request, com.telbetix.kokos.sdk.util.HeaderManager.V3.AUTH_PROPERTIES)))));
        if (dto.getUser().getApp() == null) {
            dto.getUser().setApp(appId);
        }
        dto.setBatchContext(com.telbetix.kokos.sdk.util.mapper.BatchContextMapper.toDTO(
                com.telbetix.kokos.sdk.util.mapper.BatchContextMapper.fromDTO(header(request, com.telbetix.kokos.sdk.util.HeaderManager.V3.BATCH))));
        return dto;
    }

    private static Map<String, String> header(org.eclipse.jetty.server.Request request, com.telbetix.kokos.sdk.util.HeaderManager.V3 header) {
        try {
            return com.telbetix.kokos.sdk.util.RegexManager.parseProperties(request.getHeaders().get(header.getName()));
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid " + header.getName() + " header", e);
        }
    }
}
