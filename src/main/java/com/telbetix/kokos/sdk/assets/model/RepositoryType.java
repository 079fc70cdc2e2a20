/*
 * Lists the repository kinds DigitalAssetFactory can build; S3 is the only one.
 */
package com.telbetix.kokos.sdk.assets.model;

public enum RepositoryType {
	S3
}
