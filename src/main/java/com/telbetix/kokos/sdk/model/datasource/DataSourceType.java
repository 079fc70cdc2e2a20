package com.telbetix.kokos.sdk.model.datasource;

/**
 * The enum Datasource type.
 */
public enum DataSourceType {

    /**
     * Relational database
     */
    RELATIONAL_DATABASE,
    /**
     * Document based NoSql
     */
    DOCUMENT_DATABASE,

    /**
     * Key-value based NoSql
     */
    KEY_VALUE_DATABASE,
    /**
     * A WebService
     */
    WEB_SERVICE,

    /**
     * Telbetix Service
     */
    SERVICE,

    /**
     * Telbetix External program to call
     */
    PROGRAM,

    /**
     * Telbetix As400 Libraries
     */
    AS400_LIBRARIES,
    /**
     * Telbetix O Data Service
     */
    ODATA_SERVICE,

    /**
     * Message Broker
     */
    MESSAGE_BROKER
}
