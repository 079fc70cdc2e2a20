package Telbetix.smec_s.utility.filesystemcache;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree, with its value and children. */
public class Node<T> {

	private final T iValue;
	/**
	 * The list is handed out as is, and callers add children to it directly.
	 */
	private final List<Node<T>> iChildren = new ArrayList<Node<T>>();

	public Node(T aValue) {
		iValue = aValue;
	}

	public T getValue() {
		return iValue;
	}

	public List<Node<T>> getChildren() {
		return iChildren;
	}
}
