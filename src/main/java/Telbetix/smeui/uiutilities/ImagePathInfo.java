package Telbetix.smeui.uiutilities;

import Telbetix.smec_s.utility.ImageSearchPathInfo;

import java.util.LinkedList;

/** The path found for an image and the search steps that found it. */
public class ImagePathInfo {

	private final String iPath;
	private final LinkedList<ImageSearchPathInfo> iSearchPathInfo;

	public ImagePathInfo(String aPath, LinkedList<ImageSearchPathInfo> aSearchPathInfo) {
		iPath = aPath;
		// The list is kept as given, so the caller and this object share the same list.
		iSearchPathInfo = aSearchPathInfo;
	}

	public String getPath() {
		return iPath;
	}

	public LinkedList<ImageSearchPathInfo> getImageSearchPathInfo() {
		return iSearchPathInfo;
	}

	@Override
	public String toString() {
		// Only the path is returned, so string use ignores the search trail.
		return iPath;
	}
}
