/*
 * Layout node read from and written to JSON by Jackson, forming a tree: each section holds a list
 * of layout fields and a list of child sections, plus optional display settings such as dimension,
 * orientation, icon, style, a grid size and gap, and an absolute row, column, width and height.
 * Unknown property names are ignored on read and null fields are omitted on write.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayoutSection extends DynamicAttributeMap {

	@JsonProperty("id")
	private String id;
	
	/**
	 * Starts as an empty list, so a section built in code or read from JSON without content
	 * returns an empty list instead of null; because only null is omitted on write, an empty list
	 * is still written as []. Passing null to setContent replaces it, and getContent then returns
	 * null.
	 */
	@JsonProperty("content")
	private List<TelbetixLayoutField> content = new ArrayList<>();
	
	/**
	 * Same defaulting as content, which lets code recurse through child sections without a null
	 * check unless setSections was given null.
	 */
	@JsonProperty("sections")
	private List<TelbetixLayoutSection> sections = new ArrayList<>();

	@JsonProperty("dim")
	private String dim;

	@JsonProperty("collapsible")
	private Boolean collapsible;
	
	@JsonProperty("horizontal")
	private Boolean horizontal;

    @JsonProperty("icon")
    private String icon;

    /**
     * An enum value not defined in TelbetixLayoutSectionType makes deserialization fail by default.
     * ignoreUnknown covers only unknown property names.
     */
    @JsonProperty("sectionsType")
    private TelbetixLayoutSectionType sectionsType;

    @JsonProperty("styleName")
    private String styleName;

    /**
     * Declared as Number, so the concrete class depends on how the value was set or parsed;
     * callers should read it through intValue or doubleValue rather than casting to one class. The
     * same holds for gap and the absolute position fields.
     */
    @JsonProperty("gridCols")
    private Number gridCols;

    @JsonProperty("gridRows")
    private Number gridRows;

    @JsonProperty("gap")
    private Number gap;
	
    @JsonProperty("title")
    private String title;

    @JsonProperty("absoluteColumn")
    private Number absoluteColumn;
    
    @JsonProperty("absoluteWidth")
    private Number absoluteWidth;
    
    @JsonProperty("absoluteRow")
    private Number absoluteRow;
    
    @JsonProperty("absoluteHeight")
    private Number absoluteHeight;
    
    @JsonProperty("columns")
    private String columns;

	public List<TelbetixLayoutField> getContent() {
		return content;
	}
	
	public void setContent(List<TelbetixLayoutField> content) {
		this.content = content;
	}
	
	public String getDim() {
		return dim;
	}
	
	public void setDim(String dim) {
		this.dim = dim;
	}

	public Boolean isHorizontal() {
		return horizontal;
	}

	public void setHorizontal(Boolean horizontal) {
		this.horizontal = horizontal;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<TelbetixLayoutSection> getSections() {
		return sections;
	}
	
	public void setSections(List<TelbetixLayoutSection> sections) {
		this.sections = sections;
	}

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public Number getGridCols() {
        return gridCols;
    }

    public void setGridCols(Number gridCols) {
        this.gridCols = gridCols;
    }

    public Number getGridRows() {
        return gridRows;
    }

    public void setGridRows(Number gridRows) {
        this.gridRows = gridRows;
    }

    public Number getGap() {
        return gap;
    }

    public void setGap(Number gap) {
        this.gap = gap;
    }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Deprecated only affects the compiler; Jackson still reads and writes columns through the
	 * annotated field.
	 */
	@Deprecated
	public String getColumns() {
		return columns;
	}

	@Deprecated
	public void setColumns(String columns) {
		this.columns = columns;
	}

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public TelbetixLayoutSectionType getSectionsType() {
        return sectionsType;
    }

    public void setSectionsType(TelbetixLayoutSectionType sectionsType) {
        this.sectionsType = sectionsType;
    }

	public Number getAbsoluteColumn() {
		return absoluteColumn;
	}

	public void setAbsoluteColumn(Number absoluteColumn) {
		this.absoluteColumn = absoluteColumn;
	}

	public Number getAbsoluteWidth() {
		return absoluteWidth;
	}

	public void setAbsoluteWidth(Number absoluteWidth) {
		this.absoluteWidth = absoluteWidth;
	}

	public Number getAbsoluteRow() {
		return absoluteRow;
	}

	public void setAbsoluteRow(Number absoluteRow) {
		this.absoluteRow = absoluteRow;
	}

	public Number getAbsoluteHeight() {
		return absoluteHeight;
	}

	public void setAbsoluteHeight(Number absoluteHeight) {
		this.absoluteHeight = absoluteHeight;
	}

	/**
	 * Null means collapsible was not given; this accessor uses the get prefix while horizontal
	 * uses is.
	 */
	public Boolean getCollapsible() {
		return collapsible;
	}

	public void setCollapsible(Boolean collapsible) {
		this.collapsible = collapsible;
	}
}
