/*
 * Produces a time-limited presigned HTTP PUT URL that lets a client upload one object to Amazon S3
 * without holding AWS credentials itself. The handler reads bracketed key/value input and requires
 * a bucket and a key. It builds a presigner from credentials and a region taken from environment
 * variables, then signs a put request that is valid for ten minutes. On success it writes the URL
 * as a PRESIGNED_URL data node; missing parameters or any exception produce an ERROR message
 * instead.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.time.Duration;
import java.util.TreeMap;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedPutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

/**
 * The service keeps no fields, so each call builds its own presigner from the environment
 * variables current at that moment.
 */
@DocsService(name = "KS_199_02", description = "Exposes FUNs to enable WebupJS retrieve temporary AWS S3 Credentials")
public class KS_199_02 extends KokosService {
    /**
     * Handles the SIG.URL function, whose documented input has the form BUCKET([bucket])
     * KEY([key]), with CT([contentType]) optional.
     */
    @ServiceMethod("SIG.URL")
    @DocsServiceMethod(component = "TRE",
            function = "SIG.URL",
            input = {
                    @DocsServiceParam(param = "BUCKET([bucket])"),
                    @DocsServiceParam(param = "KEY([key])"),
                    @DocsServiceParam(param = "CT([contentType])", optional = true)},
            description = "Returns a temporary, pre-signed URL to upload a file to S3.")
    public void getPresignedUrlForUpload(Fun fun, ExecutionContext context) throws Exception {
        // The whole body is inside one try block, so parsing, SDK and signing exceptions become an
        // ERROR message and do not leave the method, despite its throws clause.
        try {
            // Parse the key/value parameters (case-insensitive keys) from the function input
            TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Because the map ignores case, a lookup for "bucket" matches BUCKET, Bucket and so
            // on; if the input repeats a name in two letter cases, the two collapse into one
            // entry.
            args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));


            // The null default makes this the same as get: an absent parameter yields null, which
            // the check below rejects.
            String bucketName = args.getOrDefault("bucket", null);
            String objectKey = args.getOrDefault("key", null);
            // CT is optional, and null here means no content type is bound into the signed
            // request.
            String contentType = args.getOrDefault("CT", null);
            
            // Empty values are rejected just like absent ones; for example, BUCKET() KEY(a.txt)
            // gives an empty bucket name and the method stops here.
            if (bucketName == null || bucketName.isEmpty() || objectKey == null || objectKey.isEmpty()) {
                this.writeMessage(
                    TelbetixMessageBuilder.builder()
                        .message("Missing parameters: 'bucket' and 'key' are required.")
                        .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build());
                // Returning here means no data node is written for this call.
                return;
            }
        
            
            // Get credentials from environment variables
            String accessKey = System.getenv("AWS_ACCESS_KEY_ID");
            // These values are not checked; if a variable is unset, the null reaches the SDK
            // builders, and whatever exception results is reported by the catch block.
            String secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");
            String region = System.getenv("AWS_REGION");
            
            // Create S3Presigner
            S3Presigner presigner = S3Presigner.builder()
                    .region(Region.of(region))
                    .credentialsProvider(StaticCredentialsProvider.create(
                            AwsBasicCredentials.create(accessKey, secretKey)))
                    .build();
            
            // Create PutObjectRequest
            PutObjectRequest.Builder objectRequestBuilder = PutObjectRequest.builder()
                    .bucket(bucketName)
                    .key(objectKey);
            
            // Add content type if provided
            PutObjectRequest objectRequest;
            // A supplied content type becomes part of the signature, so the later upload must send
            // the same Content-Type header or S3 rejects the signature.
            if (contentType == null) {
                objectRequest = objectRequestBuilder.build();
            } else {
                objectRequest = objectRequestBuilder.contentType(contentType).build();
            }
            
            // Create PutObjectPresignRequest with 10 minutes expiration
            PutObjectPresignRequest presignRequest = PutObjectPresignRequest.builder()
                    .signatureDuration(Duration.ofMinutes(10))
                    .putObjectRequest(objectRequest)
                    .build();
            
            // Generate presigned URL
            PresignedPutObjectRequest presignedPutObjectRequest = presigner.presignPutObject(presignRequest);
            // The signature and expiry travel as query parameters of this URL, so the string alone
            // is enough to perform the upload.
            String presignedUrl = presignedPutObjectRequest.url().toString();

            this.writeDataNode(
                    TelbetixDataNodeBuilder.builder()
                            .name("PRESIGNED_URL")
                            .value(presignedUrl).build(),
                    false);
        } catch (Exception e) {
            // The text includes the exception message; if that message is null, the text ends in
            // "null".
            this.writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("Error creating presigned URL: " + e.getMessage())
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.TN)
                            .build());
        }
    }
}
