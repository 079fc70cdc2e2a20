/*
 * Entity of type OG whose fields are mapped by TelbetixOav annotations: the object class under
 * I/01 is its id, and the description is under I/02. fromEntityDefinition builds one from an
 * EntityDefinition by copying its entity class and description.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;

/**
 * An object class (OG) of the registered entities: its class and its description.
 */
@TelbetixObj(type = "OG", description = "Object")
public class KokosObject extends AbstractEntity {

    /**
     * The object class doubles as the entity id, so getId and setId read and write the class.
     */
    @Id
    @TelbetixOav(id = "I/01", type = "OG", description = "Class")
    private String id;

    /**
     * Its OAV type is empty, unlike the OG type of the id.
     */
    @Description
    @TelbetixOav(id = "I/02", type = "", description = "Description")
    private String description;

    public static KokosObject fromEntityDefinition(EntityDefinition definition) {
        KokosObject kokosObject = new KokosObject();
        kokosObject.id = definition.getEntityClass();
        kokosObject.description = definition.getDescription();
        return kokosObject;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
