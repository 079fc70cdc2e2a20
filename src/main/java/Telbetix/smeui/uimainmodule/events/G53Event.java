package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The GUI event of a G53 print: it collects the files the print generated. */
public class G53Event extends GenericGuiEvent {

	private final List<File> iGeneratedFiles = new ArrayList<File>();

	public G53Event(UIFunInputStructure aFunInputStructure) {
		super(aFunInputStructure);
	}

	public void addGeneratedFile(File aFile) {
		iGeneratedFiles.add(aFile);
	}

	public List<File> getGeneratedFiles() {
		// The list is the event's own, not a copy; adding to it adds to the event.
		return iGeneratedFiles;
	}
}
