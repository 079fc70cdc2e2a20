package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;

@Deprecated
public class TelbetixObjectBuilder {

    private final TelbetixObject object;

    private TelbetixObjectBuilder() {
        object = new TelbetixObject();

        // Inizializzazione dei campi con valori predefiniti
        object.setType("");
        object.setParameter("");
        object.setCode("");
    }

    // Metodo statico per creare un'istanza del builder
    public static TelbetixObjectBuilder builder() {
        return new TelbetixObjectBuilder();
    }

    public TelbetixObject build() {
        return object;
    }

    // Metodo per settare type, parameter e code (TPK)
    public TelbetixObjectBuilder tpk(String type, String parameter, String code) {
        // All three fields are overwritten, including with null values.
        object.setType(type);
        object.setParameter(parameter);
        object.setCode(code);
        return this;
    }

    /**
     * Sets only the code; type and parameter keep their earlier values.
     */
    public TelbetixObjectBuilder k(String code) {
        object.setCode(code);
        return this;
    }

    // Metodo per settare la descrizione dell'oggetto
    public TelbetixObjectBuilder value(String value) {
        object.setText(value);
        return this;
    }

    public TelbetixObjectBuilder leaf(boolean leaf) {
        // The flag is stored as the string "Yes" or "No", not as a boolean.
        object.setLeaf(leaf ? "Yes" : "No");
        return this;
    }

    // Metodo per settare il campo exec
    public TelbetixObjectBuilder exec(String exec) {
        object.setExec(exec);
        return this;
    }

    // Metodo per settare il campo i
    public TelbetixObjectBuilder i(String i) {
        object.setI(i);
        return this;
    }
}
