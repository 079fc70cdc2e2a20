/*
 * Implements the asset repository on one S3 bucket by sending messages through an embedded Apache
 * Camel context to the aws2-s3 component. The constructor builds an S3Client from the props'
 * region and keys, binds it in the Camel registry under the name the endpoint URI refers to,
 * starts the context, and then creates a ProducerTemplate. Every operation formats the same URI
 * with the bucket name and selects its S3 operation through message headers. Failures reported on
 * the returned exchange are rethrown as RuntimeException, except in getFileContentType, which
 * falls back to guessing the type from the file name. shutdown stops the template and then the
 * context.
 */
package com.telbetix.kokos.sdk.assets.repository.impl;

import com.telbetix.kokos.sdk.assets.model.s3.CamelAwsS3Headers;
import com.telbetix.kokos.sdk.assets.model.s3.S3RepositoryProps;
import com.telbetix.kokos.sdk.assets.repository.DigitalAssetRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.aws2.s3.AWS2S3Operations;
import org.apache.camel.impl.DefaultCamelContext;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;

public class S3Repository implements DigitalAssetRepository {

	/**
	 * Registry name shared by the binding in the constructor and the endpoint URI below; the two
	 * must match.
	 */
	private final String AWS_CLIENT_NAME = "s3Client";
	private final String AWS_FILE_LINK = "aws2-s3://%s?amazonS3Client=#" + AWS_CLIENT_NAME;
	private final CamelContext camelContext;
	private final ProducerTemplate producerTemplate;
	private final String bucketName;
	
	public S3Repository(S3RepositoryProps props) {
		this.bucketName = props.getBucketName();
        camelContext = new DefaultCamelContext();

        S3Client s3Client = S3Client.builder()
                .region(Region.of(props.getRegion()))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(props.getAccessKey(), props.getSecretKey())))
				.build();
        
        // The client has to be bound before any send, because every endpoint URI looks it up by
        // this name.
        camelContext.getRegistry().bind(AWS_CLIENT_NAME, s3Client);
        camelContext.start();

        // A single template, created after the context starts, is shared by all operations of this
        // instance.
        producerTemplate = camelContext.createProducerTemplate();
	}

	public void shutdown() {
		// Stops the template before the context that created it.
		if(Optional.ofNullable(producerTemplate).isPresent()) {
			producerTemplate.stop();
		}

		if(Optional.ofNullable(camelContext).isPresent()) {
			camelContext.stop();
		}
	}

	@Override
	public String uploadFile(String filePath, byte[] content) {
		String uri = String.format(AWS_FILE_LINK, bucketName);

		// The content type comes only from the file name's extension, so photo.png gives
		// image/png; an unknown or missing extension falls back to application/octet-stream.
		String contentType = Optional.ofNullable(URLConnection.guessContentTypeFromName(filePath))
									.orElse("application/octet-stream");

		// No operation header, so the component's default putObject is used; an error on the
		// returned exchange is thrown.
		Exchange sent = producerTemplate.send(uri, exchange -> {
            exchange.getIn().setBody(content);
            // The object key is filePath exactly as passed, with no prefix added.
            exchange.getIn().setHeader("CamelAwsS3Key", filePath);
			exchange.getIn().setHeader("CamelAwsS3ContentType", contentType);		
		});

		Exception exception = sent.getException();
		if(exception != null) {
			throw new RuntimeException("Upload failed: " +  exception.getMessage(), exception);
		}

		// Returns the key as passed, not an identifier generated by S3.
		return filePath;
	}

	@Override
	public byte[] downloadFile(String filePath) {
		String uri = String.format(AWS_FILE_LINK, bucketName);

		// request uses the InOut pattern, so the reply message carries the fetched object.
		Exchange exchange = producerTemplate.request(uri, ex -> {
			ex.getIn().setHeader(CamelAwsS3Headers.KEY, filePath);				
			ex.getIn().setHeader(CamelAwsS3Headers.OPERATION, AWS2S3Operations.getObject);				
		});

		Exception exception = exchange.getException();
		if(exception != null) {
			throw new RuntimeException("Download failed: " +  exception.getMessage(), exception);
		} 

		// A null body is reported together with the key to help diagnose the failure.
		Object body = exchange.getMessage().getBody();
		if(body == null) {
			throw new RuntimeException("Download failed: No body found for filePath=" + filePath);
		} else {
			// Asks Camel to convert the body; a null result means no conversion was found, which
			// leads to the type error below.
			InputStream inputStream = exchange.getMessage().getBody(InputStream.class);

			if(inputStream != null) {
				try {
					// Reads the whole object into memory, so the heap needed grows with the
					// object's size.
					return inputStream.readAllBytes();
				} catch (IOException e) {
					throw new RuntimeException("Error reading input stream", e);
				}
			} else {
				throw new RuntimeException("Download failed: Body is not an InputStream. Actual type: " + body.getClass());
			}
		}
	}

	@Override
	public String deleteFile(String filePath) {
		String uri = String.format(AWS_FILE_LINK, bucketName);
		
		// An error on the returned exchange is thrown, so a failed delete does not return filePath.
		Exchange exchange = producerTemplate.request(uri, ex -> {
			ex.getIn().setHeader(CamelAwsS3Headers.KEY, filePath);			
			ex.getIn().setHeader(CamelAwsS3Headers.OPERATION, AWS2S3Operations.deleteObject);			
		});

		Exception exception = exchange.getException();
		if(exception != null) {
			throw new RuntimeException("Delete failed: " +  exception.getMessage(), exception);
		}

		return filePath;
	}

	@Override
	public String copyFile(String sourceKey, String destinationKey) {
        String uri = String.format(AWS_FILE_LINK, bucketName);
						
		// Source and destination are both in this instance's bucket, and the new object gets the
		// bucket-owner-full-control canned ACL.
		Exchange exchange = producerTemplate.request(uri, ex -> {
			ex.getIn().setHeader(CamelAwsS3Headers.KEY, sourceKey);	
			ex.getIn().setHeader(CamelAwsS3Headers.OPERATION, AWS2S3Operations.copyObject);	
			ex.getIn().setHeader(CamelAwsS3Headers.DESTINATION_KEY, destinationKey);
			ex.getIn().setHeader("CamelAwsS3BucketDestinationName", bucketName);
			ex.getIn().setHeader(CamelAwsS3Headers.CANNED_ACL, ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL);
		});

		Exception exception = exchange.getException();
		if(exception != null) {
			throw new RuntimeException("Copy failed: " +  exception.getMessage(), exception);
		} 

		// Returns the destination key as passed.
		return destinationKey;
	}


	@Override
	public String moveFile(String sourceFilePath, String destinationFilePath) {
		// The copy runs first, so a failed copy throws before anything is deleted; if the delete
		// then fails, the object exists under both keys.
		copyFile(sourceFilePath, destinationFilePath);
		deleteFile(sourceFilePath);
		
		return destinationFilePath;
	}

	@Override
	public String getFileUrl(String docPath) {
		throw new UnsupportedOperationException("Unimplemented method 'getFileUrl'");		
	}

	
	@Override
	public String getFileContentType(String filePath) {
		String uri = String.format(AWS_FILE_LINK, bucketName);
		String contentType = null;
		
		try {
			// Fetch only the first byte: the response headers carry the content type
			Exchange exchange = producerTemplate.request(uri, ex -> {
				ex.getIn().setHeader(CamelAwsS3Headers.KEY, filePath);
				ex.getIn().setHeader(CamelAwsS3Headers.OPERATION, AWS2S3Operations.getObject);
				ex.getIn().setHeader("Range", "bytes=0-0");
			});

			Exception exception = exchange.getException();
			// A failed fetch is not thrown: the type is guessed from the name instead, so a
			// missing object named a.png still yields image/png.
			if (exception != null) {				
				String guessedType = URLConnection.guessContentTypeFromName(filePath);
				return guessedType != null ? guessedType : "application/octet-stream";
			}

			// Only the headers are used, so the one-byte stream is closed right away.
			Object responseBody = exchange.getMessage().getBody();
			if (responseBody instanceof InputStream) {
				((InputStream) responseBody).close();
			}

			Map<String, Object> headers = exchange.getMessage().getHeaders();
			
			// The keys are tried in this order, and the first non-blank value wins.
			List<String> headerKeys = Arrays.asList("Content-Type", "content-type", "ContentType", "CamelAwsS3ContentType");						
			for (String headerKey : headerKeys) {
				// The cast expects a String under each key; any other type throws
				// ClassCastException, which the catch below turns into a guess from the name.
				String headerValue = (String)headers.get(headerKey);
				if(headerValue != null && !headerValue.isBlank()) {
					contentType = headerValue;
					break;
				}
			}

			// Without a usable header, the type is guessed from the name; that guess may still be
			// null, which the return resolves.
			if(contentType == null || contentType.isBlank()) {
				contentType = URLConnection.guessContentTypeFromName(filePath);
			}

		} catch (Exception e) {
			
			// Any exception, including one from closing the stream, leads to the same name-based
			// guess as a failed exchange.
			String guessedType = URLConnection.guessContentTypeFromName(filePath);
			return guessedType != null ? guessedType : "application/octet-stream";
		}

		
		// Final fallback when neither the headers nor the name gave a type.
		return contentType != null ? contentType : "application/octet-stream";	
	}
}
