/*
 * Entry point class whose main method is empty and starts nothing.
 */
package com.lorlanor.aws;

public class Application {

    public static void main(final String[] args) {
    }
}
