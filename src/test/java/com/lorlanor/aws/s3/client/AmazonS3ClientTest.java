/*
 * Runs AmazonS3Client against a local S3-compatible endpoint: S3Proxy serves an in-memory jclouds
 * blob store holding two buckets over HTTP, and Spring builds the client from properties pointing
 * at that port. Tests check stored objects by reading the blob store directly rather than through
 * the client. The blob store, proxy, context and client are static and shared by all tests, which
 * write under distinct keys so their order does not matter. Input files are written to a
 * JUnit-managed temporary directory.
 */
package com.lorlanor.aws.s3.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.AmazonServiceException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.BlobAccess;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class AmazonS3ClientTest {
    private static final String BUCKET = "configured-bucket";
    private static final String OTHER_BUCKET = "other-bucket";
    private static BlobStoreContext blobStoreContext;
    private static BlobStore blobStore;
    private static S3Proxy s3Proxy;
    private static AnnotationConfigApplicationContext spring;
    private static AmazonS3Client client;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        blobStoreContext = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        blobStore = blobStoreContext.getBlobStore();
        blobStore.createContainerInLocation(null, BUCKET);
        blobStore.createContainerInLocation(null, OTHER_BUCKET);
        // Port 0 lets the system pick a free port; the key and secret here must match the access
        // and secret keys given to Spring below.
        s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-key", "test-secret").build();
        s3Proxy.start();
        // Polls every 10 ms so that the port is read below only after the proxy reports STARTED.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        spring = new AnnotationConfigApplicationContext();
        // addFirst gives these values precedence over any other property source; they must be in
        // place before refresh, which is when the client bean is created from them.
        spring.getEnvironment().getPropertySources().addFirst(new MapPropertySource("amazon.s3", Map.of(
                "amazon.s3.access.key", "test-key", "amazon.s3.secret.key", "test-secret",
                "amazon.s3.region", "us-east-1", "amazon.s3.bucket.name", BUCKET,
                "amazon.s3.endpoint", "http://127.0.0.1:" + s3Proxy.getPort())));
        spring.register(AmazonS3Client.class);
        spring.refresh();
        client = spring.getBean(AmazonS3Client.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes in reverse order of creation: the Spring context first, then the proxy, then the
        // blob store it serves.
        spring.close();
        s3Proxy.stop();
        blobStoreContext.close();
    }

    /**
     * Writes the content into the shared temp directory and returns it as a File, overwriting any
     * existing file of that name.
     */
    private static File file(final String name, final String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    private static Blob blob(final String bucket, final String key) {
        return blobStore.getBlob(bucket, key);
    }

    private static byte[] bytes(final Blob blob) throws IOException {
        return blob.getPayload().openStream().readAllBytes();
    }

    /**
     * Reads the content type recorded in the stored object's metadata, always from the configured
     * bucket.
     */
    private static String contentType(final String key) {
        return blob(BUCKET, key).getMetadata().getContentMetadata().getContentType();
    }

    @Test
    void uploadStoresPrivateObjectUnderKeyInConfiguredBucket() throws IOException {
        final String url = client.upload(file("a.pdf", "private bytes"), "docs/a.pdf");

        // The returned URL is path style, giving host, bucket and key, with no port.
        assertEquals("http://127.0.0.1/" + BUCKET + "/docs/a.pdf", url);
        assertArrayEquals("private bytes".getBytes(), bytes(blob(BUCKET, "docs/a.pdf")));
        assertEquals(BlobAccess.PRIVATE, blobStore.getBlobAccess(BUCKET, "docs/a.pdf"));
    }

    @Test
    void uploadWithPublicReadMakesObjectPublic() throws IOException {
        client.uploadWithPublicRead(file("p.png", "public"), "pub/p.png");

        assertEquals(BlobAccess.PUBLIC_READ, blobStore.getBlobAccess(BUCKET, "pub/p.png"));
    }

    @Test
    void uploadFileAndGetUrlPutsFolderMarkerAndPublicFile() throws IOException {
        final String url = client.uploadFileAndGetUrl(file("local.txt", "in folder"), "folder", "named.txt");

        assertEquals("http://127.0.0.1/" + BUCKET + "/folder/named.txt", url);
        // The folder marker is a zero-length object whose key is the folder name followed by a
        // slash.
        assertEquals(0, bytes(blob(BUCKET, "folder/")).length);
        assertArrayEquals("in folder".getBytes(), bytes(blob(BUCKET, "folder/named.txt")));
        assertEquals(BlobAccess.PUBLIC_READ, blobStore.getBlobAccess(BUCKET, "folder/named.txt"));

        // With a null name, the local file name own.txt becomes the last segment of the key.
        client.uploadFileAndGetUrl(file("own.txt", "own name"), "folder", null);
        assertArrayEquals("own name".getBytes(), bytes(blob(BUCKET, "folder/own.txt")));
    }

    @Test
    void downloadByUriTakesBucketFromUri() throws IOException {
        // The same key holds different contents in the two buckets, so the downloaded text shows
        // which bucket the URI selected.
        blobStore.putBlob(BUCKET, blobStore.blobBuilder("a/b/c.txt").payload("configured").build());
        blobStore.putBlob(OTHER_BUCKET, blobStore.blobBuilder("a/b/c.txt").payload("from uri").build());

        final File downloaded = client.download(URI.create("s3://" + OTHER_BUCKET + "/a/b/c.txt"));

        // The downloaded file is named after the key's last segment, c.txt.
        assertEquals("c.txt", downloaded.getName());
        assertEquals("from uri", Files.readString(downloaded.toPath()));
    }

    @Test
    void downloadByBucketAndKey() throws IOException {
        blobStore.putBlob(OTHER_BUCKET, blobStore.blobBuilder("x/y.csv").payload("given bucket").build());

        final File downloaded = client.download(OTHER_BUCKET, "x/y.csv");

        assertEquals("y.csv", downloaded.getName());
        assertEquals("given bucket", Files.readString(downloaded.toPath()));
    }

    @Test
    void contentTypeComesFromFirstListedExtensionInKeyOrFileName() throws IOException {
        // Key a.json.txt yields JSON rather than text, and x.png/y.pdf yields PNG even though it
        // ends in .pdf. The folder form z.png plus y.pdf yields PDF, so there the folder is not
        // searched. plain.bin matches nothing and falls back to octet-stream.
        client.upload(file("t1", "x"), "a.json.txt");
        client.upload(file("t2", "x"), "x.png/y.pdf");
        client.uploadFileAndGetUrl(file("t3", "x"), "z.png", "y.pdf");
        client.upload(file("t4", "x"), "plain.bin");

        assertEquals("application/json", contentType("a.json.txt"));
        assertEquals("image/png", contentType("x.png/y.pdf"));
        assertEquals("application/pdf", contentType("z.png/y.pdf"));
        assertEquals("application/octet-stream", contentType("plain.bin"));
    }

    @Test
    void uploadFileAndGetUrlWithNullFileStoresNothing() {
        // A null file is rejected with a service exception carrying this message, not a
        // NullPointerException.
        final AmazonServiceException thrown = assertThrows(AmazonServiceException.class,
                () -> client.uploadFileAndGetUrl(null, "empty", "n.txt"));

        assertEquals("File can not be null.", thrown.getErrorMessage());
        // No folder marker is left behind, so the null check runs before anything is written.
        assertFalse(blobStore.blobExists(BUCKET, "empty/"));
    }
}
