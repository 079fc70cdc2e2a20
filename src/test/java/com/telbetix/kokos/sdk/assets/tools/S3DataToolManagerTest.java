package com.telbetix.kokos.sdk.assets.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.sdk.assets.factory.DigitalAssetFactory;
import com.telbetix.kokos.sdk.assets.model.s3.S3RepositoryProps;
import com.telbetix.kokos.sdk.assets.repository.impl.S3Repository;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.s3.S3Server;

/**
 * The S3 tool against the S3 stand-in (aws.endpointUrlS3 points the AWS client at it).
 */
class S3DataToolManagerTest {

    private static Path bucket;
    private static S3Server s3;
    private static S3DataToolManager tool;

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createTempDirectory("s3");
        bucket = Files.createDirectories(root.resolve("assets"));
        int port = MicroExecutorTestSupport.freePort();
        s3 = new S3Server(root).start(port);
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + port);
        tool = new S3DataToolManager(props());
    }

    static S3RepositoryProps props() {
        S3RepositoryProps props = new S3RepositoryProps();
        props.setBucketName("assets");
        props.setRegion("eu-south-1");
        props.setAccessKey("key");
        props.setSecretKey("secret");
        return props;
    }

    @AfterAll
    static void stop() {
        tool.shutdown();
        s3.stop();
    }

    @Test
    void uploadsDownloadsCopiesMovesAndDeletes() throws Exception {
        assertEquals("docs/a.png", tool.uploadFile("docs/a.png", new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(bucket.resolve("docs/a.png")));
        assertArrayEquals(new byte[]{1, 2, 3}, tool.downloadFile("docs/a.png"));
        assertEquals("image/png", tool.getFileContentType("docs/a.png"));

        assertEquals("copy/b.png", tool.copyFile("docs/a.png", "copy/b.png"));
        assertArrayEquals(new byte[]{1, 2, 3}, tool.downloadFile("copy/b.png"));
        assertEquals("moved/c.png", tool.moveFile("copy/b.png", "moved/c.png"));
        assertTrue(Files.exists(bucket.resolve("moved/c.png")));
        assertFalse(Files.exists(bucket.resolve("copy/b.png")));
        tool.deleteFile("docs/a.png");
        assertFalse(Files.exists(bucket.resolve("docs/a.png")));
    }

    @Test
    void missingObjectsFailAndTheUrlIsNotImplemented() {
        S3Repository repository = (S3Repository) DigitalAssetFactory.generateRepository(props());
        try {
            assertTrue(assertThrows(RuntimeException.class, () -> repository.downloadFile("none.txt")).getMessage().startsWith("Download failed"));
            assertTrue(assertThrows(RuntimeException.class, () -> repository.moveFile("none.txt", "x.txt")).getMessage().startsWith("Copy failed"));
            assertEquals("text/plain", repository.getFileContentType("none.txt"));
            assertThrows(UnsupportedOperationException.class, () -> repository.getFileUrl("x.txt"));
        } finally {
            repository.shutdown();
        }
    }

    @Test
    void uploadAndDeleteInAMissingBucketFail() {
        S3RepositoryProps props = props();
        props.setBucketName("missing");
        S3Repository repository = new S3Repository(props);
        try {
            assertTrue(assertThrows(RuntimeException.class, () -> repository.uploadFile("a.txt", new byte[]{1})).getMessage().startsWith("Upload failed"));
            assertTrue(assertThrows(RuntimeException.class, () -> repository.deleteFile("a.txt")).getMessage().startsWith("Delete failed"));
        } finally {
            repository.shutdown();
        }
    }

    @Test
    void manyContentTypeCallsKeepAnsweringFromTheStoredObject() {
        // the copy keeps the stored image/png, while the name alone would guess text/plain
        tool.uploadFile("types/a.png", new byte[]{1, 2, 3});
        tool.copyFile("types/a.png", "types/b.txt");
        for (int i = 0; i < 60; i++) {
            assertEquals("image/png", tool.getFileContentType("types/b.txt"));
        }
    }
}
