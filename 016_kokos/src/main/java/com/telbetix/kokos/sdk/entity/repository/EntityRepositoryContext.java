package com.telbetix.kokos.sdk.entity.repository;

/**
 * Context passed to every {@link EntityRepository} call.
 */
public class EntityRepositoryContext {

}
