/*
 * One source library of an environment: a repository name, the path of its files and an optional
 * Java jar path. The DTO constructor copies the repository name and turns the path string into a
 * Path. Only its setter fills the jar path.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.model.dto.SourceLibraryDTO;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SourceLibrary {

	public static final String STD_LIBRARY_PROD = "kokos-dsl-master";
	public static final String STD_LIBRARY_TEST = "kokos-dsl-develop";
	public static final String STD_LIBRARY_USER = "kokos-dsl-user";
	public static final String SANDBOX_LIBRARY = "sandbox";
	private String repo;
	private Path path;

	public SourceLibrary () {}
	
	public SourceLibrary (SourceLibraryDTO sourceLibraryDTO) {
		this.repo = sourceLibraryDTO.getRepo();
		// Paths.get throws InvalidPathException when the string is not a valid path on this file
		// system.
		this.path = Paths.get(sourceLibraryDTO.getPath());
	}
	
	public String getRepo() {
		return repo;
	}
	public void setRepo(String repo) {
		this.repo = repo;
	}
	public Path getPath() {
		return path;
	}
	public void setPath(Path path) {
		this.path = path;
	}

	/**
	 * The jar of the library's Java programs (the legacy SourceManager loads programs from it), or null.
	 */
	private Path javaJarPath;

	public Path getJavaJarPath() {
		return javaJarPath;
	}

	public void setJavaJarPath(Path javaJarPath) {
		this.javaJarPath = javaJarPath;
	}
}
