/*
 * Reads an operation name from the first argument and calls the matching upload or download method
 * on the Spring-created client. The following arguments supply a local file path and a key, a
 * folder, a bucket, or an s3 URI.
 */
package com.lorlanor.aws;

import com.lorlanor.aws.s3.client.AmazonS3Client;

import java.io.File;
import java.net.URI;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

/**
 * The caller's part: Spring creates AmazonS3Client with the settings in example.properties, then one
 * operation runs and its result is printed.
 */
@Configuration
@PropertySource("classpath:example.properties")
@Import(AmazonS3Client.class)
public class Example {

    public static void main(final String[] args) throws Exception {
        // Try-with-resources closes the context once the single operation has printed its result.
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Example.class)) {
            final AmazonS3Client client = spring.getBean(AmazonS3Client.class);
            switch (args[0]) {
                case "upload":
                    System.out.println(client.upload(new File(args[1]), args[2]));
                    break;
                case "public":
                    System.out.println(client.uploadWithPublicRead(new File(args[1]), args[2]));
                    break;
                case "folder":
                    // An optional fourth argument is the stored file name; without it null is
                    // passed, and the local file's own name is used instead.
                    System.out.println(client.uploadFileAndGetUrl(new File(args[1]), args[2],
                            args.length > 3 ? args[3] : null));
                    break;
                case "download":
                    // Two arguments after the operation name mean bucket, then key; a single one
                    // is read as an s3 URI whose host is the bucket.
                    System.out.println(args.length > 2 ? client.download(args[1], args[2])
                            : client.download(URI.create(args[1])));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operation " + args[0]);
            }
        }
    }
}
