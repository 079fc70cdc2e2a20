package com.telbetix.kokos.sdk.fun;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A FUN as the legacy text form names its parts: F(programma;funzione;metodo), the objects 1(...)
 * to 6(...), P (parametro), INPUT, SG (setup grafico), SS (setup setup), G (graphic mode), CRO and
 * NOTIFY. A part the text doesn't hold is null.
 */
public class LegacyFun {

    /**
     * Size of the object array; object n(...) is kept at index n - 1.
     */
    public static final int MAX_OBJECTS = 6;

    /**
     * True only for the text PING; the parser then leaves every other part null.
     */
    private boolean ping;
    private String programma;
    private String funzione;
    private String metodo;
    private final TelbetixObject[] telbetixObjs = new TelbetixObject[MAX_OBJECTS];
    private String parametro;
    private String input;
    private String setupGrafico;
    private String setupSetup;
    private String graphicMode;
    private String cro;
    private String notify;

    public boolean isPing() {
        return ping;
    }

    /**
     * Package-private setters let only code in this package, such as the parser, fill these parts.
     * setInput and setTelbetixObjs are public.
     */
    void setPing(boolean ping) {
        this.ping = ping;
    }

    public String getProgramma() {
        return programma;
    }

    void setProgramma(String programma) {
        this.programma = programma;
    }

    public String getFunzione() {
        return funzione;
    }

    void setFunzione(String funzione) {
        this.funzione = funzione;
    }

    public String getMetodo() {
        return metodo;
    }

    void setMetodo(String metodo) {
        this.metodo = metodo;
    }

    /**
     * The object at index 0..5 (that is, 1(...) to 6(...)), or null.
     */
    public TelbetixObject getTelbetixObjs(int index) {
        // An index outside 0..5 throws ArrayIndexOutOfBoundsException.
        return telbetixObjs[index];
    }

    public void setTelbetixObjs(int index, TelbetixObject object) {
        telbetixObjs[index] = object;
    }

    public String getParametro() {
        return parametro;
    }

    void setParametro(String parametro) {
        this.parametro = parametro;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getSetupGrafico() {
        return setupGrafico;
    }

    void setSetupGrafico(String setupGrafico) {
        this.setupGrafico = setupGrafico;
    }

    public String getSetupSetup() {
        return setupSetup;
    }

    void setSetupSetup(String setupSetup) {
        this.setupSetup = setupSetup;
    }

    public String getGraphicMode() {
        return graphicMode;
    }

    void setGraphicMode(String graphicMode) {
        this.graphicMode = graphicMode;
    }

    public String getCro() {
        return cro;
    }

    void setCro(String cro) {
        this.cro = cro;
    }

    public String getNotify() {
        return notify;
    }

    void setNotify(String notify) {
        this.notify = notify;
    }

    /**
     * The objects the FUN holds, in slot order (absent slots left out).
     */
    public List<TelbetixObject> getTelbetixObjs() {
        // Stream.toList builds a new unmodifiable list, so changing the result throws and does not
        // touch the slots.
        return Arrays.stream(telbetixObjs).filter(Objects::nonNull).toList();
    }
}
