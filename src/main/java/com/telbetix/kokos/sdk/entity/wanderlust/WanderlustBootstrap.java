package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileDataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileEntityOavMappingDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileEntitySliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.DataSourcesDefinitionDeserializer;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.MappingDefinitionDeserializer;

/**
 * Registers the data source kinds of the wanderlust repository: the type code of each data source
 * definition, the mapping definition its OAVs use and the slice repository that serves it. The
 * file kind ("FS") is built in; the others come from their bootstraps (relational, document,
 * service).
 */
public final class WanderlustBootstrap {

    /**
     * Volatile, so a thread that skips the lock sees the registrations made before initialized was
     * set.
     */
    private static volatile boolean initialized;

    private WanderlustBootstrap() {
    }

    public static void initialize() {
        // Fast path without taking the lock once setup is done.
        if (initialized) {
            return;
        }
        synchronized (WanderlustBootstrap.class) {
            if (!initialized) {
                registerDataSourceDefinition("FS", FileDataSourceDefinition.class);
                registerMappingDefinition(FileDataSourceDefinition.class, FileEntityOavMappingDefinition.class);
                registerRepository(FileDataSourceDefinition.class, FileEntitySliceRepository.class);
                // Set last: if a registration throws, the flag stays false and the next call runs
                // every registration again.
                initialized = true;
            }
        }
    }

    public static void registerDataSourceDefinition(String type, Class<? extends DataSourceDefinition> definitionClass) {
        DataSourcesDefinitionDeserializer.registerDataSourceDefinitionType(type, definitionClass);
    }

    public static void registerMappingDefinition(Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
            Class<? extends WanderlustEntityOavMappingDefinition> mappingDefinitionClass) {
        MappingDefinitionDeserializer.registerMappingDefinitionType(dataSourceDefinitionClass, mappingDefinitionClass);
    }

    public static void registerRepository(Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
            Class<? extends WanderlustSliceRepository> repositoryClass) {
        WanderlustSliceRepositoryFactory.registerRepository(dataSourceDefinitionClass, repositoryClass);
    }
}
