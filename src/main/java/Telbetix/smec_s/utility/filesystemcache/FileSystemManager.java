package Telbetix.smec_s.utility.filesystemcache;

import java.io.File;

/** An index of a folder tree, so that the files under it are looked up without the disk. */
public class FileSystemManager {

	/** The tree of aRoot and everything under it; null when aRoot is no folder. */
	public Node<File> getFileSystemStructure(File aRoot) {
		if (aRoot == null || !aRoot.isDirectory()) {
			return null;
		}
		Node<File> vNode = new Node<File>(aRoot.getAbsoluteFile());
		File[] vFiles = aRoot.listFiles();
		// listFiles gives null when a folder cannot be read, and such a folder stays a leaf.
		for (int i = 0; vFiles != null && i < vFiles.length; i++) {
			// Subfolders are indexed recursively, so the whole tree is read from disk once, in
			// this call.
			vNode.getChildren().add(vFiles[i].isDirectory() ? getFileSystemStructure(vFiles[i]) : new Node<File>(vFiles[i].getAbsoluteFile()));
		}
		return vNode;
	}

	/** The node of aFile in the tree aRoot, or null. */
	public Node<File> findFile(Node<File> aRoot, File aFile) {
		if (aRoot == null || aFile == null) {
			return null;
		}
		File vWanted = aFile.getAbsoluteFile();
		if (aRoot.getValue().equals(vWanted)) {
			return aRoot;
		}
		for (Node<File> vChild : aRoot.getChildren()) {
			// A prefix test only narrows the search. /a/bc also starts with /a/b, so the equality
			// check above settles the match.
			if (vChild != null && vWanted.getPath().startsWith(vChild.getValue().getPath())) {
				Node<File> vFound = findFile(vChild, aFile);
				if (vFound != null) {
					return vFound;
				}
			}
		}
		return null;
	}
}
