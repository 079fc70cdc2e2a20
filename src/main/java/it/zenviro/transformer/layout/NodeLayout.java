package it.zenviro.transformer.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a page layout: its id and size, whether its children are laid side by side, and
 * either children or (for a leaf) its content.
 */
public class NodeLayout<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String dim;
	/**
	 * Defaults to false, so children are not laid side by side unless this is set.
	 */
	private boolean horizontal;
	private T content;
	/**
	 * Final, so children are added through getChildren() and the list is never replaced.
	 */
	private final List<NodeLayout<T>> children = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDim() {
		return dim;
	}

	public void setDim(String dim) {
		this.dim = dim;
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T content) {
		this.content = content;
	}

	public List<NodeLayout<T>> getChildren() {
		return children;
	}

	/**
	 * Named as a getter, so it exposes a hasChildren bean property derived from the list.
	 */
	public boolean getHasChildren() {
		return !children.isEmpty();
	}
}
