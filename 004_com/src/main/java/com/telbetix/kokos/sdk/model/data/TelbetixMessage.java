package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

/**
 * Classe rappresentante un messaggio all'interno di una risposta del server
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixMessage {

    /**
     *  Rappresenta il livello di gravità del messaggio da mostrare, questo valore viene ricavato attraverso i valori in {@link TelbetixMessageGravity}
     */
    private TelbetixMessageGravity gravity;

    /**
     * Testo del messaggio
     */
    private String message;

    /**
     * Ricavato attraverso l'enum {@link TelbetixMessageMode}
     */
    private TelbetixMessageMode mode;

    /**
     * Serve da riferimento alla cella che ha generato il messaggio nella riga specifica della griglia.
     * Soltato in presenza di errori generati all'interno di una tabella
     */
    private String cellId;

    /**
     * Serve da riferimento alla riga che ha generato il messaggio
     * Soltato in presenza di errori generati all'interno di una tabella
     */
    private String rowIndex;

    /**
     * The declaration order is not the severity order, since WARNING comes after ERROR. Do not
     * compare ordinals to rank gravity.
     */
    public enum TelbetixMessageGravity {
        INFO,
        ERROR,
        WARNING;

        /**
         * Exact, case-sensitive match on the constant name. Null, "info" or any unknown text gives
         * INFO and never throws.
         */
        public static TelbetixMessageGravity fromString(String gravity) {
            return Arrays.stream(TelbetixMessageGravity.values()).filter(v -> v.toString().equals(gravity)).findAny().orElse(INFO);
        }
    }

    public enum TelbetixMessageMode {
        /**
         * Bloccare messaggio
         */
        TN,

        /**
         * Messaggio prioritario
         */
        PM,

        /**
         * Messaggio prioritario ma passa
         */
        PN,

        /**
         * Evidenzia messaggio in ricezione
         */
        HH,;

        /**
         * Same rule as gravity: null, lowercase or unknown text gives PM rather than an exception.
         */
        public static TelbetixMessageMode fromString(String mode) {
            return Arrays.stream(TelbetixMessageMode.values()).filter(v -> v.toString().equals(mode)).findAny().orElse(PM);
        }
    }

    public TelbetixMessageGravity getGravity() {
        return gravity;
    }

    public void setGravity(TelbetixMessageGravity gravity) {
        this.gravity = gravity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TelbetixMessageMode getMode() {
        return mode;
    }

    public void setMode(TelbetixMessageMode mode) {
        this.mode = mode;
    }

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    /**
     * Kept as a String, so it is written and read as text, not as a number.
     */
    public String getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(String rowIndex) {
        this.rowIndex = rowIndex;
    }
}
