package com.telbetix.kokos.scpclo.model;

/**
 * One session variable: its code, description, object type and parameter, and value. The short
 * methods set a field and return the variable, so a variable is built in one chain.
 */
public class ScpCloVariable {
    /**
     * Through the getters and setters these fields map to the YAML keys cod, txt, t, p and value.
     */
    private String cod;
    private String txt;
    private String t;
    private String p;
    private String value;

    /**
     * Returns a new empty variable, not a separate builder; the short methods fill it, e.g.
     * builder().cod("X").value("1").
     */
    public static ScpCloVariable builder() {
        return new ScpCloVariable();
    }

    public ScpCloVariable cod(String cod) { this.cod = cod; return this; }
    public ScpCloVariable txt(String txt) { this.txt = txt; return this; }
    public ScpCloVariable t(String t) { this.t = t; return this; }
    public ScpCloVariable p(String p) { this.p = p; return this; }
    public ScpCloVariable value(String value) { this.value = value; return this; }

    public String getCod() { return cod; }
    public void setCod(String cod) { this.cod = cod; }
    public String getTxt() { return txt; }
    public void setTxt(String txt) { this.txt = txt; }
    public String getT() { return t; }
    public void setT(String t) { this.t = t; }
    public String getP() { return p; }
    public void setP(String p) { this.p = p; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
