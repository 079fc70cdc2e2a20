/*
 * Legacy column description read from JSON, with helpers that split its ogg code and convert it to
 * the newer TelbetixDataColumn. The IO code drives both conversions: here it sets visibility and
 * editability, and TelbetixCell.toTelbetixDataCell reads it for cell editability, along with ogg
 * for the kind of cell and cmp for the shape.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;

/**
 * Rappresenta l'attributo della singola colonna dello schema originale (formato legacy)
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
public class TelbetixColumn {
	@JsonProperty("code")
	private String code;
	@JsonProperty("text")
	private String text;
	@JsonProperty("lun")
	private String lun;
	@JsonProperty("cmp")
	private String cmp;
	@JsonProperty("tooltip")
	private boolean tooltip;
	@JsonProperty("graphComp")
	private TelbetixGraphComp graphComp;
	@JsonProperty("fill")
	private String fill;
	@JsonProperty("ogg")
	private String ogg;
	/**
	 * The JSON key is the upper-case "IO", while the field is io.
	 */
	@JsonProperty("IO")
	private String io;
	@JsonProperty("canonicalForm")
	private String canonicalForm;
	@JsonProperty("extension")
	private String extension;
	@JsonProperty("grp")
	private String grp;

    public TelbetixColumn() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLun() {
        return lun;
    }

    public void setLun(String lun) {
        this.lun = lun;
    }

    public String getCmp() {
        return cmp;
    }

    public void setCmp(String cmp) {
        this.cmp = cmp;
    }

    public boolean isTooltip() {
        return tooltip;
    }

    public void setTooltip(boolean tooltip) {
        this.tooltip = tooltip;
    }

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public String getOgg() {
        return ogg;
    }

    public void setOgg(String ogg) {
        this.ogg = ogg;
    }

    public String getIo() {
        return io;
    }

    public void setIo(String io) {
        this.io = io;
    }

    public TelbetixGraphComp getGraphComp() {
        return graphComp;
    }

    public void setGraphComp(TelbetixGraphComp graphComp) {
        this.graphComp = graphComp;
    }

	public String getCanonicalForm() {
		return canonicalForm;
	}

	public void setCanonicalForm(String canonicalForm) {
		this.canonicalForm = canonicalForm;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getGrp() {
		return grp;
	}

	public void setGrp(String grp) {
		this.grp = grp;
	}

	/**
	 * JsonIgnore keeps these derived values out of written JSON, so they do not appear as extra
	 * properties next to ogg.
	 */
	@JsonIgnore
	public String getObjType() {
		// The type is the first two characters of ogg, the whole ogg when it is shorter, and empty
		// when it is null, so "ABCD" gives "AB" and "A" gives "A".
		return ogg != null ? (ogg.length() > 1 ? ogg.substring(0, 2) : ogg) : "";
	}

	@JsonIgnore
	public String getObjParameter() {
		// The parameter is whatever follows the first two characters, and it is empty when ogg is
		// null or two characters or fewer, so "ABCD" gives "CD" and "AB" gives "".
		return ogg != null && ogg.length() > 2 ? ogg.substring(2) : "";
	}

	public TelbetixDataColumn toDataColumn() {
		// A null or unlisted IO code leaves the column visible and read-only.
		boolean visible = true, editable = false;
		if (getIo() != null) {
			switch (getIo()) {
				// "H" hides the column and "I" makes it editable. Only one case runs, so a column
				// is never both hidden and editable.
				case "H":
					visible = false;
					break;
				case "I":
					editable = true;
					break;
				default:
			}
		}

		// Only code, text, visibility and editability carry over, and the other legacy attributes
		// are not passed on.
		return TelbetixDataColumnBuilder.builder()
				.name(this.getCode())
				.title(this.getText())
				.visible(visible)
				.editable(editable)
				.build();
	}
}
