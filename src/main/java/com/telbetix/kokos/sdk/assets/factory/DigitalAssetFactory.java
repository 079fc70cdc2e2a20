/*
 * Builds a DigitalAssetRepository from generic repository settings by switching on their type. For
 * S3 it casts the props to S3RepositoryProps and constructs an S3Repository; any other type raises
 * a RuntimeException.
 */
package com.telbetix.kokos.sdk.assets.factory;

import com.telbetix.kokos.sdk.assets.model.RepositoryProps;
import com.telbetix.kokos.sdk.assets.model.s3.S3RepositoryProps;
import com.telbetix.kokos.sdk.assets.repository.DigitalAssetRepository;
import com.telbetix.kokos.sdk.assets.repository.impl.S3Repository;

public class DigitalAssetFactory {
	public static DigitalAssetRepository generateRepository(RepositoryProps props) {
		switch (props.getType()) {
			case S3:
				// The cast requires that props whose type is S3 really be an S3RepositoryProps;
				// any other class throws ClassCastException here.
				S3RepositoryProps s3RepositoryProps = (S3RepositoryProps) props;
				return new S3Repository(s3RepositoryProps);

			default:
				throw new RuntimeException("RepositoryType " + props.getType() + "not managed");
		}
	}
}
