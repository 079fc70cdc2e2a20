package com.telbetix.kokos.sdk.entity;

/**
 * Context passed to entity DAO operations.
 */
public class EntityContext {

}
