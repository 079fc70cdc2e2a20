/*
 * Declares entity type OKNOTE on AbstractEntity through annotations: code is the id OAV, text is
 * the description, done and due carry typed OAVs, and open is exposed as action OPN, whose exec is
 * the FUN string on its annotation.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.annotations.Action;
import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;

/**
 * A writable entity with a description and an action, for the entity service tests (the
 * program's own entities are read-only and have no actions).
 */
@TelbetixObj(type = "OKNOTE", description = "Note")
public class TestNote extends AbstractEntity {

    @Id
    @TelbetixOav(id = "I/01", type = "OKNOTE", description = "Code")
    private String code;

    @Description
    @TelbetixOav(id = "I/02", type = "", description = "Text")
    private String text;

    @TelbetixOav(id = "I/03", type = "V2", parameter = "SI/NO", description = "Done")
    private Boolean done;

    @TelbetixOav(id = "I/04", type = "D8", parameter = "*YYMD", description = "Due")
    private java.time.LocalDate due;

    public TestNote() {
    }

    /**
     * due is left null by this constructor.
     */
    public TestNote(String code, String text, Boolean done) {
        this.code = code;
        this.text = text;
        this.done = done;
    }

    /**
     * The method body is empty; the action's id, FUN, description and icon come only from the
     * annotation.
     */
    @Action(id = "OPN", description = "Open", exec = "F(EXB;NOTES;OPN)", icon = "notes/open")
    public void open() {
    }
}
