/*
 * Storage-neutral contract for file operations addressed by path strings. S3Repository implements
 * it over one bucket, and S3DataToolManager exposes it as a tool.
 */
package com.telbetix.kokos.sdk.assets.repository;

public interface DigitalAssetRepository {
	public String uploadFile(String filePath, byte[] content);
	public byte[] downloadFile(String filePath);
	public String copyFile(String sourceFilePath, String destinationFilePath);
	public String moveFile(String sourceFilePath, String destinationFilePath);
	public String deleteFile(String docPath);
	public String getFileUrl(String docPath);
	public String getFileContentType(String docPath);
}
