/*
 * Pairs a string id with a K11ConfigSez settings holder. toString prints both inside braces and
 * relies on the nested object's own toString for sez, so a null sez prints as null.
 */
package com.telbetix.kokos.sdk.model.k11;

public class K11Config {

  private String id;

  private K11ConfigSez sez;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public K11ConfigSez getSez() {
    return sez;
  }

  public void setSez(K11ConfigSez sez) {
    this.sez = sez;
  }

  @Override
  public String toString() {
    return "{"
        + " id='"
        + getId()
        + "'"
        + ", sez='"
        + getSez()
        + "'"
        + "}";
  }
}
