/*
 * Static helpers that turn a FunObject into a type, parameter and code, find the registered entity
 * class whose KokosEntity annotation matches that type and parameter, and fetch its repository
 * from the EntityManager singleton. Lookups go from resolveTypeParameterCode to resolveRepository,
 * then findAll or findById, and writeObjectNotFoundMessage reports a miss. All resolution reads
 * the singleton's registered classes, so an entity must be registered there before it can be
 * found.
 */
package com.telbetix.kokos.service.utils;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.annotations.KokosEntity;
import com.telbetix.kokos.sdk.entity.exception.RepositoryNotFoundException;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.Iterator;
import java.util.Optional;

public final class EntityServiceSupport {

    private EntityServiceSupport() {
    }

    public record ResolvedObj(String type, String parameter, String code) {
    }

    /**
     * For OG objects the type and parameter are decoded from `k`, and the code is left empty.
     */
    public static ResolvedObj resolveTypeParameterCode(FunObject obj) {
        if ("OG".equals(obj.getT())) {
            TelbetixDataObj tp = TelbetixDataObj.fromTp(obj.getK());
            return new ResolvedObj(tp.getT(), tp.getP(), "");
        }

        // Other objects pass their t, p and k through unchanged, with k used as the code.
        return new ResolvedObj(obj.getT(), obj.getP(), obj.getK());
    }

    /**
     * Finds the registered entity class whose {@code @KokosEntity} annotation matches type and parameter.
     */
    public static Class<? extends AbstractEntity> resolveEntityClass(String entityType, String entityParameter) {
        // The first match in the registry's iteration order wins. With no match, the exception
        // gets type and parameter joined with no separator, so type "X" and parameter "Y" report
        // "XY".
        return (Class) EntityManager.getInstance().getRegisteredEntityClasses()
                .stream()
                .filter(cls -> {
                    KokosEntity ann = cls.getAnnotation(KokosEntity.class);
                    // Classes without the annotation are skipped.
                    return ann != null
                            && ann.type().equals(entityType)
                            && ann.parameter().equals(entityParameter);
                })
                .findFirst()
                .orElseThrow(() -> new RepositoryNotFoundException(entityType + entityParameter));
    }

    public record ClassAndRepository(Class<? extends AbstractEntity> entityClass, EntityRepository<?> repository) {
    }
    /**
     * Pairs the entity class with its repository.
     */
    public static ClassAndRepository resolveClassAndRepository(String entityType, String entityParameter) {
        Class<? extends AbstractEntity> entityClass = resolveEntityClass(entityType, entityParameter);

        return new ClassAndRepository(
                entityClass,
                EntityManager.getInstance().getRepository(entityClass)
        );
    }

    public static EntityRepository<?> resolveRepository(String entityType, String entityParameter) {
        return resolveClassAndRepository(entityType, entityParameter).repository();
    }

    public static EntityRepository<?> resolveRepository(ResolvedObj resolved) {
        return resolveRepository(resolved.type(), resolved.parameter());
    }

    public static Iterator<AbstractEntity> findAll(EntityRepository<?> repository) {
        // Queries with a fresh, empty context and casts the element type unchecked.
        return (Iterator<AbstractEntity>) repository.find(new EntityRepositoryContext()).iterator();
    }

    public static Optional<AbstractEntity> findById(EntityRepository<?> repository, String id) {
        // A null result from the repository becomes an empty Optional.
        return Optional.ofNullable(repository.findById(new EntityRepositoryContext(), id));
    }

    public static void writeObjectNotFoundMessage(KokosService kokosService, ResolvedObj resolved) throws Exception {
        kokosService.writeMessage(TelbetixMessageBuilder.builder()
                .gravity(TelbetixMessage.TelbetixMessageGravity.WARNING)
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .message("Object not found: " + resolved.type() + resolved.parameter() + " " + resolved.code())
                .build());
    }

}
