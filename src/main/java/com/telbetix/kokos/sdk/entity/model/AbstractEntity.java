/*
 * Exposes fields annotated with TelbetixOav as OAVs addressed by annotation id, reading and
 * writing them by reflection. Lookups scan getDeclaredFields of the runtime class, so only fields
 * declared in that concrete class count, not inherited ones. getEntityDefinition builds one
 * EntityDefinition from the class annotation, the OAV fields and the Action methods. The id and
 * description are found through Id and Description markers on OAV fields.
 */
package com.telbetix.kokos.sdk.entity.model;

import com.telbetix.kokos.sdk.entity.annotations.Action;
import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.KokosEntity;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEntity implements EntityInterface {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractEntity.class);

    // Logic entity class, not annotated as an OAV
    private String entityClass;

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public Optional<Object> getOavValue(String oavId) {
        for(Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(TelbetixOav.class)) {
                TelbetixOav oavAnnotation = field.getAnnotation(TelbetixOav.class);
                if (oavAnnotation.id().equals(oavId)) {
                    try {
                        field.setAccessible(true);
                        return Optional.ofNullable(field.get(this));
                    } catch (IllegalAccessException e) {
                        LOG.error("Error accessing OAV field value for OAV ID: {}", oavId, e);
                        return Optional.empty();
                    }
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void setOavValue(String oavId, Object oavValue) {
        // Unlike the getter this does not stop at the first match, so every field carrying the id
        // is written; an unknown id changes nothing.
        for(Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(TelbetixOav.class)) {
                TelbetixOav oavAnnotation = field.getAnnotation(TelbetixOav.class);
                if (oavAnnotation.id().equals(oavId)) {
                    try {
                        field.setAccessible(true);
                        // A value whose type does not fit the field makes Field.set throw
                        // IllegalArgumentException, which is not caught here.
                        field.set(this, oavValue);
                    } catch (IllegalAccessException e) {
                        LOG.error("Error setting OAV field value for OAV ID: {}", oavId, e);
                    }
                }
            }
        }
    }

    @Override
    public EntityDefinition getEntityDefinition(String entityClass, ExecutionContext context) {
        EntityDefinition entityDefinition = new EntityDefinition();

        TelbetixObj telbetixObjAnnotation = this.getClass().getAnnotation(TelbetixObj.class);
        // An entity of the annotation generation of 016 is named by @KokosEntity type and parameter.
        KokosEntity kokosEntity = this.getClass().getAnnotation(KokosEntity.class);
        // With TelbetixObj this is its type; otherwise it is the KokosEntity type and parameter
        // joined, so person and A give personA; with neither annotation, kokosEntity is null and
        // this throws NullPointerException.
        String ec = telbetixObjAnnotation != null ? telbetixObjAnnotation.type() : kokosEntity.type() + kokosEntity.parameter();
        entityDefinition.setEntityClass(ec);
        // Without TelbetixObj the description falls back to the derived class name.
        entityDefinition.setDescription(telbetixObjAnnotation != null ? telbetixObjAnnotation.description() : ec);

        // Define Oav fields and definitions
        for(Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(TelbetixOav.class)) {
                TelbetixOav oavAnnotation = field.getAnnotation(TelbetixOav.class);
                EntityOavDefinition entityOavDefinition = getEntityOavDefinition(oavAnnotation);
                // Keyed by OAV id, so a second field with the same id replaces the first in the
                // map.
                entityDefinition.getOavs().put(oavAnnotation.id(), entityOavDefinition);

                // With several Id fields, the last visited wins; reflection order is unspecified.
                if (field.isAnnotationPresent(Id.class)) {
                    entityDefinition.setIdOav(oavAnnotation.id());
                }

                if (field.isAnnotationPresent(Description.class)) {
                    entityDefinition.setDescriptionOav(oavAnnotation.id());
                }
            }
        }

        // Define action definitions from annotated methods
        for(Method method : this.getClass().getDeclaredMethods()) {
            // Only the annotation values are stored; the annotated method is neither recorded nor
            // invoked.
            if (method.isAnnotationPresent(Action.class)) {
                Action actionAnnotation = method.getAnnotation(Action.class);
                EntityActionDefinition actionDef = new EntityActionDefinition();
                actionDef.setDescription(actionAnnotation.description());
                actionDef.setExec(actionAnnotation.exec());
                actionDef.setIcon(actionAnnotation.icon());
                entityDefinition.getActionDefinitions().put(actionAnnotation.id(), actionDef);
            }
        }

        return entityDefinition;
    }

    private static @NonNull EntityOavDefinition getEntityOavDefinition(TelbetixOav oavAnnotation) {
        EntityOavDefinition entityOavDefinition = new EntityOavDefinition();
        // The OAV's class is its annotation type and parameter concatenated, mirroring the
        // KokosEntity rule above.
        String oavEntityClass = oavAnnotation.type() + oavAnnotation.parameter();
        entityOavDefinition.setEntityClass(oavEntityClass);
        entityOavDefinition.setDescription(oavAnnotation.description());
        return entityOavDefinition;
    }

    @Override
    public List<EntityDefinition> getEntityDefinitions(ExecutionContext context) {
        // Passes null as the entity class; the returned list is immutable and holds one
        // definition.
        return List.of(getEntityDefinition(null, context));
    }

    private String type;
    private String parameter;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /** The value of the field marked {@link Id}, as text. */
    public String getId() {
        // Null when no field has both Id and TelbetixOav or when its value is null; other values
        // are converted with toString.
        return annotatedValue(Id.class);
    }

    public void setId(String id) {
        // Writes the string through setOavValue, so the OAV field must accept a String; Id fields
        // without TelbetixOav are skipped.
        for (Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Id.class) && field.isAnnotationPresent(TelbetixOav.class)) {
                setOavValue(field.getAnnotation(TelbetixOav.class).id(), id);
            }
        }
    }

    /** The value of the field marked {@link Description}, as text; empty when there is none. */
    public String getDescriptionValue() {
        String value = annotatedValue(Description.class);
        // Callers get an empty string instead of null.
        return value == null ? "" : value;
    }

    /**
     * Reads the first marked field through getOavValue by id, so an earlier field sharing that id
     * would supply the value instead.
     */
    private String annotatedValue(Class<? extends java.lang.annotation.Annotation> marker) {
        for (Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(marker) && field.isAnnotationPresent(TelbetixOav.class)) {
                return getOavValue(field.getAnnotation(TelbetixOav.class).id()).map(Object::toString).orElse(null);
            }
        }
        return null;
    }
}
