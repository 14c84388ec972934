/*
 * Wraps an AWS S3 client, built in init after Spring injects the property values, to put local
 * files into the configured bucket and to copy objects back into local files. Uploads go from the
 * public entry points through a private overload that opens the file and picks a content type.
 * They end in uploadFileToS3, which sends the put and returns a plain address built from a
 * presigned URL for the key. uploadFileAndGetUrl first puts a zero-length folder marker when a
 * folder is given. The amazonS3 field stays null until init runs, so every upload and download
 * needs init to have run first.
 */
package com.lorlanor.aws.s3.client;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

/**
 * Create client for amazon s3.
 */
@Service
@Configurable
public class AmazonS3Client {
    private static final Logger LOGGER = LoggerFactory.getLogger(AmazonS3Client.class);
    /**
     * Built once in init and shared by every upload and download method.
     */
    private AmazonS3 amazonS3;
    @Value("${amazon.s3.access.key}")
    private String accessKey;
    @Value("${amazon.s3.secret.key}")
    private String secretKey;
    @Value("${amazon.s3.region}")
    private String s3Region;
    @Value("${amazon.s3.bucket.name}")
    private String bucketName;
    /**
     * Defaults to empty when the property is absent, and init then configures by region alone.
     */
    @Value("${amazon.s3.endpoint:}")
    private String s3Endpoint;

    /**
     * Uploads without a canned ACL; path is used as the whole object key.
     */
    public String upload(final File file, final String path) throws IOException {
        return upload(file, path, false);
    }

    /**
     * The content type is chosen from the key, and the file stream is closed by try-with-resources
     * once the put returns.
     */
    private String upload(final File file, final String path, final boolean publicRead) throws IOException {
        final ObjectMetadata metadata = new ObjectMetadata();
        addContentType(path, metadata);
        try (InputStream inputStream = new FileInputStream(file)) {
            return uploadFileToS3(inputStream, path, metadata, publicRead);
        }
    }

    /**
     * Matching is by substring anywhere in the name, and the first test in this order wins, so
     * "a.png.txt" gets image/png because ".png" is tested before ".txt". A name matching none
     * leaves the content type unset.
     */
    private void addContentType(final String fileName, final ObjectMetadata metadata) {
        if (fileName.contains(".svg")) {
            metadata.setContentType("image/svg+xml");
        } else if (fileName.contains(".png")) {
            metadata.setContentType("image/png");
        } else if (fileName.contains(".jpg")) {
            metadata.setContentType("image/jpg");
        } else if (fileName.contains(".gif")) {
            metadata.setContentType("image/gif");
        } else if (fileName.contains(".pdf")) {
            metadata.setContentType("application/pdf");
        } else if (fileName.contains(".json")) {
            metadata.setContentType("application/json");
        } else if (fileName.contains(".csv")) {
            metadata.setContentType("application/csv");
        } else if (fileName.contains(".txt")) {
            metadata.setContentType("text/plain");
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Added content type as  [{}]", metadata.getContentType());
        }
    }

    private String uploadFileToS3(final InputStream inputStream, final String filePath, final ObjectMetadata metadata,
                                  final boolean publicRead) {
        LOGGER.info("S3 path is [{}]", filePath);
        final PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, filePath, inputStream, metadata);

        if (publicRead) {
            LOGGER.info("Public read is ready....");
            putObjectRequest.withCannedAcl(CannedAccessControlList.PublicRead);
        }

        amazonS3.putObject(putObjectRequest);

        final URL url = amazonS3.generatePresignedUrl(new GeneratePresignedUrlRequest(bucketName, filePath,
                HttpMethod.PUT));
        if (url != null) {
            final String accessUrl = url.getProtocol() + "://" + url.getHost() + url.getPath();
            LOGGER.debug("Access URL [{}]", accessUrl);
            return accessUrl;
        } else {
            // Thrown only when the client returns no URL, after the object has already been put.
            throw new AmazonServiceException("Unable to create file.");
        }
    }

    /**
     * Same as upload, but the object gets the PublicRead canned ACL.
     */
    public String uploadWithPublicRead(final File file, final String path) throws IOException {
        return upload(file, path, true);
    }

    public File download(final URI uri) throws IOException {
        LOGGER.info("File path is [{}]", uri);
        final AmazonS3URI amazonS3URI = new AmazonS3URI(uri);
        return download(amazonS3URI.getBucket(), amazonS3URI.getKey());
    }

    /**
     * The bucketName parameter shadows the field, so this overload reads from whatever bucket the
     * caller names.
     */
    public File download(final String bucketName, final String path) throws IOException {
        LOGGER.info("Bucket is [{}] and path is [{}]", bucketName, path);
        final S3Object s3object = amazonS3.getObject(bucketName, path);
        final S3ObjectInputStream inputStream = s3object.getObjectContent();
        final String[] nameToken = path.split("/");
        // Keeps the last key segment as the local name: "docs/reports/a.pdf" gives "a.pdf".
        final String downloadFileName = nameToken[nameToken.length - 1];
        LOGGER.info("DownloadFileName [{}]", downloadFileName);
        // Relative to the working directory, so key docs/a.pdf lands at <current millis>/a.pdf.
        final String outputPath = System.currentTimeMillis() + "/" + downloadFileName;
        LOGGER.info("Output path  [{}]", outputPath);
        final File outputFile = new File(outputPath);
        // The parent is never null here because outputPath always contains a slash.
        outputFile.getParentFile().mkdirs();
        LOGGER.info("Output file path  [{}]", outputFile.getParentFile());
        // Spring's FileCopyUtils.copy closes both streams when done; the S3Object is closed
        // afterwards.
        FileCopyUtils.copy(inputStream, new FileOutputStream(outputFile));
        s3object.close();
        return outputFile;
    }

    /**
     * folderName may be null to put the file at the bucket root, and a null fileName falls back to
     * the file's own name.
     */
    public String uploadFileAndGetUrl(final File file, final String folderName, final String fileName)
            throws IOException {
        return createFile(file, folderName, fileName, true);
    }

    private String createFile(final File file, final String folderName, final String fileName, final boolean publicRead)
            throws IOException {
        String fileNameLocal = fileName;
        // Checked before any request, so no folder marker is created for a null file.
        if (file == null) {
            throw new AmazonServiceException("File can not be null.");
        }
        if (fileNameLocal == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Filename is black hence getting from file object");
            }
            fileNameLocal = file.getName();
        }
        // A zero-length marker object keyed "folderName/" is put before the file itself, unless the
        // folder is null and the file goes to the bucket root.
        if (folderName != null) {
            createFolder(bucketName, folderName);
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            return upload(inputStream, folderName, fileNameLocal, publicRead);
        }
    }

    /**
     * Receives the bucket as a parameter shadowing the field; createFile passes the configured
     * bucket.
     */
    private void createFolder(final String bucketName, final String folderName) {
        // create meta-data for your folder and set content-length to 0
        final ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        // create empty content
        final InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        // create a PutObjectRequest passing the folder name suffixed by /
        final PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, folderName + "/", emptyContent,
                metadata);
        // send request to S3 to create folder
        amazonS3.putObject(putObjectRequest);
    }

    private String upload(final InputStream inputStream, final String folderName, final String fileName,
                          final boolean publicRead) {
        // Joins folder and name, e.g. "reports" and "a.pdf" give "reports/a.pdf"; a null folder
        // leaves the name alone.
        final String filePath = folderName != null ? folderName + "/" + fileName : fileName;

        final ObjectMetadata metadata = new ObjectMetadata();
        // The content type comes from the file name alone, so the folder part of the key never
        // affects it.
        addContentType(fileName, metadata);
        return uploadFileToS3(inputStream, filePath, metadata, publicRead);
    }

    @PostConstruct
    public void init() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading credentials for S3");
        }

        final AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        final AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials));
        // With no endpoint, Regions.fromName maps the region name and throws
        // IllegalArgumentException for an unknown one. Otherwise s3Region is passed only as the
        // signing region of the endpoint configuration.
        if (s3Endpoint.isEmpty()) {
            builder.withRegion(Regions.fromName(s3Region));
        } else {
            // An S3-compatible service on this machine keeps the bucket in the path.
            builder.withEndpointConfiguration(new EndpointConfiguration(s3Endpoint, s3Region))
                    .withPathStyleAccessEnabled(true);
        }
        amazonS3 = builder.build();
    }
}
