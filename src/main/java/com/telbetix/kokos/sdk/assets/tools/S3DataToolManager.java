/*
 * Exposes S3 file operations as an SDK tool. The class and its methods carry SdkTool and
 * SdkToolMethod annotations that describe names, parameters and return types, and each method
 * forwards straight to a private S3Repository built from the given props. Results and exceptions
 * pass through unchanged, so each tool method behaves exactly as the matching S3Repository method,
 * including the RuntimeExceptions thrown on failed uploads, downloads, copies and deletes. Because
 * this class owns the repository, its shutdown is the way to stop the repository's Camel template
 * and context.
 */
package com.telbetix.kokos.sdk.assets.tools;

import com.telbetix.kokos.sdk.assets.model.s3.S3RepositoryProps;
import com.telbetix.kokos.sdk.assets.repository.DigitalAssetRepository;
import com.telbetix.kokos.sdk.assets.repository.impl.S3Repository;
import com.telbetix.kokos.sdk.tools.DataToolManager;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod.Param;

@SdkTool(name = "S3", description = "Enforces access to resources and digital assets on Amazon S3 buckets.")
public class S3DataToolManager extends DataToolManager implements DigitalAssetRepository{

	private final S3Repository repository;

	/**
	 * Each manager builds its own S3Repository, so each one gets a separate S3 client and Camel
	 * context.
	 */
	public S3DataToolManager(S3RepositoryProps props) {
		repository = new S3Repository(props);
	}

	/**
	 * Stops the repository's template and context; nothing else in this class does.
	 */
	public void shutdown() {
		repository.shutdown();
	}

	@Override
	@SdkToolMethod(
		description = "Uploads a file to specified path.",
		params = { 
			@Param(name = "filePath", description = "The path to upload file to."),
			@Param(name = "content", description = "File's byte stream to upload.", type = "byte[]") 
		}, 
		returns = "String"
	)
	public String uploadFile(String filePath, byte[] content) {
		// Returns filePath unchanged, and the stored content type is guessed from the path's
		// extension.
		return repository.uploadFile(filePath, content);
	}

	@Override
	@SdkToolMethod(
		description = "Downloads the content of the file at the specified path.",
		params = { 
			@Param(name = "filePath", description = "The path of the file to download.") 
		}, 
		returns = "byte[]"
	)
	public byte[] downloadFile(String filePath) {
		// Loads the whole object into memory; a failed request or an empty body throws.
		return repository.downloadFile(filePath);
	}

	@Override
	@SdkToolMethod(
		description = "Copies a file from a source path to a destination path.",
		params = { 
			@Param(name = "sourceFilePath", description = "The path of the source file."),
			@Param(name = "destinationFilePath", description = "The path where the file should be copied.") 
		}, 
		returns = "String"
	)
	public String copyFile(String sourceFilePath, String destinationFilePath) {
		// The copy stays within the same bucket and returns destinationFilePath.
		return repository.copyFile(sourceFilePath, destinationFilePath);
	}

	@Override
	@SdkToolMethod(
		description = "Moves a file from a source path to a destination path.",
		params = { 
			@Param(name = "sourceFilePath", description = "The current path of the file."),
			@Param(name = "destinationFilePath", description = "The new path where the file should be moved.") 
		}, 
		returns = "String"
	)
	public String moveFile(String sourceFilePath, String destinationFilePath) {
		// Runs a copy and then a delete; if the delete fails after the copy succeeded, the file
		// remains at both paths.
		return repository.moveFile(sourceFilePath, destinationFilePath);
	}

	@Override
	@SdkToolMethod(
		description = "Deletes the file at the specified path.",
		params = { 
			@Param(name = "filePath", description = "The path of the file to delete.") 
		}, 
		returns = "String"
	)
	public String deleteFile(String filePath) {
		// Returns filePath; a failed delete throws.
		return repository.deleteFile(filePath);
	}

	@Override
	@SdkToolMethod(
		description = "Returns the accessible URL for the file located at the specified path.",
		params = { 
			@Param(name = "docPath", description = "The path of the document whose URL is requested.")
		}, 
		returns = "String"
	)
	public String getFileUrl(String docPath) {
		return repository.getFileUrl(docPath);
	}

	@Override
	@SdkToolMethod(
		description = "Returns the MIME type (content type) of the file at the specified path.",
		params = { 
			@Param(name = "filePath", description = "The path of the file to inspect.") 
		}, 
		returns = "String"
	)
	public String getFileContentType(String filePath) {
		// A failed lookup does not throw here; it falls back to a guess from the name or to
		// application/octet-stream.
		return repository.getFileContentType(filePath);
	}
}
