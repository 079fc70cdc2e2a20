package Telbetix.smeui.uiresource.connector;

/** A resource address turned into the path it stands for here. */
public class ResourceURI {

	private final String iPath;

	public ResourceURI(String aPath) {
		iPath = aPath;
	}

	/**
	 * Returns the path exactly as it was given to the constructor, including null.
	 */
	@Override
	public String toString() {
		return iPath;
	}
}
