/*
 * Mutable model of a server's workspace capabilities that pairs workspace-folder support with a
 * group of file-operation registration options. Each field is reached only through a getter and
 * setter pair, so an instance is filled in field by field, and any field never set stays null.
 * toString is mainly a logging aid; FileOperations has no toString of its own, so it prints in the
 * default class-and-hash form.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceServer {
	
	/**
	 * Six registration-option slots, one for each will/did pair on create, rename and delete; a
	 * null slot means no options were set for that operation.
	 */
	public static class FileOperations {
		private FileOperationRegistrationOptions didCreate;
		private FileOperationRegistrationOptions willCreate;
		private FileOperationRegistrationOptions didRename;
		private FileOperationRegistrationOptions willRename;
		private FileOperationRegistrationOptions didDelete;
		private FileOperationRegistrationOptions willDelete;
		public FileOperationRegistrationOptions getDidCreate() {
			return didCreate;
		}
		public void setDidCreate(FileOperationRegistrationOptions didCreate) {
			this.didCreate = didCreate;
		}
		public FileOperationRegistrationOptions getWillCreate() {
			return willCreate;
		}
		public void setWillCreate(FileOperationRegistrationOptions willCreate) {
			this.willCreate = willCreate;
		}
		public FileOperationRegistrationOptions getDidRename() {
			return didRename;
		}
		public void setDidRename(FileOperationRegistrationOptions didRename) {
			this.didRename = didRename;
		}
		public FileOperationRegistrationOptions getWillRename() {
			return willRename;
		}
		public void setWillRename(FileOperationRegistrationOptions willRename) {
			this.willRename = willRename;
		}
		public FileOperationRegistrationOptions getDidDelete() {
			return didDelete;
		}
		public void setDidDelete(FileOperationRegistrationOptions didDelete) {
			this.didDelete = didDelete;
		}
		public FileOperationRegistrationOptions getWillDelete() {
			return willDelete;
		}
		public void setWillDelete(FileOperationRegistrationOptions willDelete) {
			this.willDelete = willDelete;
		}
		
	}

	/**
	 * Held as a raw type, so the change-notifications value is untyped here and callers must cast
	 * what they read.
	 */
	private WorkspaceFoldersServerCapabilities workspaceFolders;
	private FileOperations fileOperations;
	
	public WorkspaceFoldersServerCapabilities getWorkspaceFolders() {
		return workspaceFolders;
	}
	public void setWorkspaceFolders(
			WorkspaceFoldersServerCapabilities workspaceFolders) {
		this.workspaceFolders = workspaceFolders;
	}
	public FileOperations getFileOperations() {
		return fileOperations;
	}
	public void setFileOperations(FileOperations fileOperations) {
		this.fileOperations = fileOperations;
	}
	
	@Override
	public String toString() {
		return "WorkspaceServer{" +
				"workspaceFolders=" + workspaceFolders +
				", fileOperations=" + fileOperations +
				'}';
	}
}
