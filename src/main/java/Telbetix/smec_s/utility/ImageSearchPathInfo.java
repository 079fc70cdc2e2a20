package Telbetix.smec_s.utility;

/** One step of an image search: where it looked, for what, what it found and when. */
public class ImageSearchPathInfo {

	private final String iObject;
	private final String iSource;
	private final String iCode;
	private final String iPath;
	private final String iNote;
	private final boolean iFound;
	private final long iMillis;

	public ImageSearchPathInfo(String aObject, String aSource, String aCode, String aPath, String aNote, boolean aFound, long aStart) {
		iObject = aObject;
		iSource = aSource;
		iCode = aCode;
		iPath = aPath;
		iNote = aNote;
		iFound = aFound;
		// Elapsed time is fixed here, so build this right after the step it records. aStart is in
		// currentTimeMillis units.
		iMillis = System.currentTimeMillis() - aStart;
	}

	@Override
	public String toString() {
		return iSource + " " + iObject + " " + iCode + " -> " + iPath + (iFound ? " (trovata)" : " (non trovata)") + " " + iNote + " " + iMillis + "ms";
	}
}
