/*
 * Lists the kinds of source a data source definition can refer to.
 */
package com.telbetix.kokos.sdk.model.datasource;

/**
 * Types of Datasource
 */
public enum DataSourceType {
    RELATIONAL_DATABASE,
    DOCUMENT_DATABASE,
    KEY_VALUE_DATABASE,
    WEB_SERVICE,
    SERVICE,
    PROGRAM,
    AS400_LIBRARIES,
    ODATA_SERVICE
}
