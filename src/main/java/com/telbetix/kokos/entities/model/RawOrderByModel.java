/*
 * Raw sort rule kept as text, parsed from Oav(...) groups that may each be followed by an
 * Order(...) group; OrderByModel.fromRawOrderBy types it later.
 */
package com.telbetix.kokos.entities.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RawOrderByModel {

	/**
	 * Order must follow after one space; when absent, group 2 is null and order stays null, which
	 * fromRawOrderBy treats as ASC. Example: "Oav(NAME) Order(desc)Oav(ID)" gives NAME/desc and
	 * ID/null.
	 */
	public static final String REGEX = "Oav\\((.*?)\\)(?: Order\\((.*?)\\))?";
	private String oav;
	private String order;

	public RawOrderByModel() {
		super();
	}

	public RawOrderByModel(String oav, String order) {
		this.oav = oav;
		this.order = order;
	}

	public static List<RawOrderByModel> fromString(String stringOrderBy) throws Exception {
		Pattern p = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);
		List<RawOrderByModel> orderByList = new ArrayList<>();
		Matcher m = p.matcher(stringOrderBy);
		while (m.find()) {
			RawOrderByModel ob = new RawOrderByModel();
			ob.setOav(m.group(1));
			if (m.group(2) != null) {
				ob.setOrder(m.group(2));
			}
			orderByList.add(ob);
		}
		return orderByList;

	}

	public String getOav() {
		return oav;
	}

	public void setOav(String oav) {
		this.oav = oav;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getOrder() {
		return order;
	}
}
