package com.telbetix.kokos.util;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.ConnectionProvider;
import com.telbetix.dbnative.sql.SQLDBMManager;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

/**
 * The database access to a file (table) for the running program: from the given connection
 * configurations when there are some (the one of the file, else the one for "*"), else from the
 * connections of the calling thread's scope, which the service caller opens for the app of the call.
 */
public class SqlConnectionFactory {

    private SqlConnectionFactory() {
    }

    /** The manager of the file's database, or null when no configuration names it. */
    public static SQLDBMManager currentManagerOrNull(String fileName, ExecutionContext runner,
                                                     Supplier<List<ConnectionConfig>> connectionConfigsSupplier) {
        // Without a supplier, the connections of the calling thread's scope are used.
        if (connectionConfigsSupplier == null) {
            return ConnectionProvider.INSTANCE.currentManager(fileName);
        }
        List<ConnectionConfig> configs = connectionConfigsSupplier.get();
        // The file name is matched ignoring case, but the "*" fallback is matched exactly. A new
        // SQLDBMManager is built on every call.
        return configs.stream().filter(config -> config.getFileName().equalsIgnoreCase(fileName)).findFirst()
                .or(() -> configs.stream().filter(config -> config.getFileName().equals("*")).findFirst())
                .map(SQLDBMManager::new)
                .orElse(null);
    }

    /** The connection of the file's database, or null when no configuration names it. */
    public static Connection currentConnectionOrNull(String tableName, ExecutionContext runner,
                                                     Supplier<List<ConnectionConfig>> connectionConfigsSupplier) throws SQLException {
        SQLDBMManager manager = currentManagerOrNull(tableName, runner, connectionConfigsSupplier);
        return manager == null ? null : manager.getConnection();
    }
}
