package it.zenviro.transformer.sch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A leaf section of a page: the components (subs) it shows, in order.
 */
public class Sez implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final, so it is never null and never replaced. Subs are kept in the order added.
	 */
	private final List<Sub> subs = new ArrayList<>();

	public List<Sub> getSubs() {
		return subs;
	}
}
