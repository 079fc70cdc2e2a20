/*
 * Names of the Camel AWS S3 message headers. S3Repository sets some of them to choose an operation
 * and to pass object keys and a canned ACL.
 */
package com.telbetix.kokos.sdk.assets.model.s3;

public class CamelAwsS3Headers {
	public static final String KEY = "CamelAwsS3Key";
	public static final String OPERATION = "CamelAwsS3Operation";
	public static final String SOURCE_KEY = "CamelAwsS3SourceKey";
	public static final String DESTINATION_KEY = "CamelAwsS3DestinationKey";
	public static final String DESTINATION_BUCKET_NAME = "CamelAwsS3DestinationBucketName";
	public static final String CANNED_ACL = "CamelAwsS3CannedAcl";
}
