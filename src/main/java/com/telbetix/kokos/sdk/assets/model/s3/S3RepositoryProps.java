package com.telbetix.kokos.sdk.assets.model.s3;

import com.telbetix.kokos.sdk.assets.model.RepositoryProps;
import com.telbetix.kokos.sdk.assets.model.RepositoryType;

import lombok.Getter;
import lombok.Setter;

/**
 * Where an S3 repository keeps its assets: the bucket, its region and the access key pair. The
 * endpoint is AWS's own setting (AWS_ENDPOINT_URL_S3, or -Daws.endpointUrlS3), read by the client.
 */
@Getter
@Setter
public class S3RepositoryProps extends RepositoryProps {
	private String bucketName;
	private String region;
	private String accessKey;
	/**
	 * Paired with accessKey to build the static credentials of the S3 client.
	 */
	private String secretKey;

	public S3RepositoryProps() {
		// Sets the inherited type, so code holding a RepositoryProps can tell this is an S3
		// repository.
		this.type = RepositoryType.S3;
	}
}
