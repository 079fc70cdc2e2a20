package it.zenviro.transformer.sch;

import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.io.Serializable;

/**
 * The data of a component: the FUN that loads it, or objects given inline as the children of a
 * tree.
 */
public class Dati implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fun;
	/**
	 * Created with the Dati and final, so it is never null. Inline objects go in as its children.
	 */
	private final TelbetixTreeNode telbetixTreeNode = new TelbetixTreeNode();

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}

	public TelbetixTreeNode getTelbetixTreeNode() {
		return telbetixTreeNode;
	}
}
