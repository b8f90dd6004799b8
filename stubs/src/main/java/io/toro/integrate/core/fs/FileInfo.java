/*
 * Stand-in for the instance server's file model: a file by its path relative to the instance.
 */
package io.toro.integrate.core.fs;

public record FileInfo(String path, long lastModified) {
}
