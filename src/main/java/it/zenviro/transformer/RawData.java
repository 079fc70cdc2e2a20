package it.zenviro.transformer;

/**
 * Data returned as it is, with no structure: a text (for example a JSON or an HTML page).
 */
public class RawData extends TelbetixDataStructure {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as unparsed text and null until set.
	 */
	private String data;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
