package Telbetix.smeui.uiunittest;

/** The test classes of the engine, named by their class name. */
public class UnitTestManager {

	private static final UnitTestManager INSTANCE = new UnitTestManager();

	public static UnitTestManager getUnitTestManager() {
		return INSTANCE;
	}

	public boolean existTestClass(String aClassName) {
		try {
			// Class.forName also runs the static initializers of the class. A link failure counts
			// as no class.
			Class.forName(aClassName);
			return true;
		} catch (ClassNotFoundException | LinkageError ex) {
			return false;
		}
	}

	/** The description of a test class: its simple name, or "" when there is none. */
	public String getClassDesc(String aClassName) {
		// "a.b.Test" gives "Test". A name without dots is returned whole.
		return existTestClass(aClassName) ? aClassName.substring(aClassName.lastIndexOf('.') + 1) : "";
	}
}
