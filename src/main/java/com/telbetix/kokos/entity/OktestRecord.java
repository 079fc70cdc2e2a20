/*
 * Entity carrying one test-result row (label, status, priority, execution date and identifier),
 * all held as strings and each bound by a TelbetixOav annotation to an attribute id from I/01 to
 * I/05. The no-argument constructor leaves type and parameter unset, while the full constructor
 * stamps them with the same values as the class's KokosEntity annotation.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.KokosEntity;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;

@KokosEntity(type = "OK", parameter = "TST")
public class OktestRecord extends AbstractEntity {

    @TelbetixOav(id = "I/01", type = "J1", parameter = "STR", description = "Label")
    private String label;

    @TelbetixOav(id = "I/02", type = "J1", parameter = "STR", description = "Status")
    private String status;

    @TelbetixOav(id = "I/03", type = "NR", description = "Priority")
    private String priority;

    @TelbetixOav(id = "I/04", type = "D8", description = "Execution date")
    private String executionDate;

    /**
     * The Id annotation marks this fifth attribute as the key; getId and setId override the base
     * accessors to read and write it, and the repository's findById matches against getId.
     */
    @Id
    @TelbetixOav(id = "I/05", type = "J1", parameter = "STR", description = "Identifier")
    private String id;

    public OktestRecord() {
    }

    /**
     * Every attribute, priority and date included, is stored as given, with no parsing or
     * validation.
     */
    public OktestRecord(String id, String label, String status, String priority, String executionDate) {
        setType("OK");
        setParameter("TST");
        this.id = id;
        this.label = label;
        this.status = status;
        this.priority = priority;
        this.executionDate = executionDate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(String executionDate) {
        this.executionDate = executionDate;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
}
