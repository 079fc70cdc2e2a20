/*
 * Builds a TelbetixColumn through chained setters, most of which pass a value straight through.
 * Two setters also derive a second field: obj turns the entity string into a canonical form, and
 * cmp maps the component string onto a TelbetixGraphComp.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixGraphComp;

public class TelbetixColumnBuilder {
  private final TelbetixColumn column;

  private TelbetixColumnBuilder() {
    this.column = new TelbetixColumn();
    // Starts ogg as an empty string, so it stays non-null when obj is never called or is given
    // null.
    this.column.setOgg("");
  }

  public static TelbetixColumnBuilder builder() {
    return new TelbetixColumnBuilder();
  }

  public TelbetixColumn build() {
    return this.column;
  }

  public TelbetixColumnBuilder code(String code) {
    this.column.setCode(code);
    return this;
  }

  /**
   * A null argument changes nothing, so ogg keeps its empty default and no canonical form is set.
   */
  public TelbetixColumnBuilder obj(String telbetixEntity) {
    if (telbetixEntity != null) {
      this.column.setOgg(telbetixEntity);
      // A value that contains a bracket is stored unchanged as its canonical form.
      if (telbetixEntity.contains("[")) {
        this.column.setCanonicalForm(telbetixEntity);
      } else {
        // First two characters are the type, the rest is the parameter: "TTPPP" -> "TT;PPP"
        String type = telbetixEntity.length() > 1 ? telbetixEntity.substring(0, 2) : "";
        String parameter = telbetixEntity.length() > 2 ? telbetixEntity.substring(2) : "";
        // For example, "AB123" gives "AB;123" and "AB" gives "AB;", while "A" (type "") or "  X"
        // (blank type) gives "".
        String canonicalForm = !type.isBlank() ? type + ";" + parameter : "";
        this.column.setCanonicalForm(canonicalForm);
      }
    }
    return this;
  }

  public TelbetixColumnBuilder fill(String fill) {
    this.column.setFill(fill);
    return this;
  }

  public TelbetixColumnBuilder text(String text) {
    this.column.setText(text);
    return this;
  }

  public TelbetixColumnBuilder lun(String lenght) {
    this.column.setLun(lenght);
    return this;
  }

  /**
   * A null component throws on isBlank; a blank one is stored but leaves graphComp untouched.
   */
  public TelbetixColumnBuilder cmp(String component) {
    this.column.setCmp(component);
    if (!component.isBlank()) {
      this.column.setGraphComp(TelbetixGraphComp.fromString(component));
    }
    return this;
  }

  public TelbetixColumnBuilder tooltip(boolean tooltip) {
    this.column.setTooltip(tooltip);
    return this;
  }

  public TelbetixColumnBuilder io(String io) {
    this.column.setIo(io);
    return this;
  }

  public TelbetixColumnBuilder extension(String ext) {
    this.column.setExtension(ext);
    return this;
  }
}
