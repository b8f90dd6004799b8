/*
 * Stand-in for the file system API bundle of the larger program: a file, with the content read
 * from the server or the content to save.
 */
package io.toro.coder.filesystem.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CoderFile extends CoderResource {

    private InputStream inputStream;
    private ByteArrayOutputStream outputStream;

    public CoderFile(String name, String extension, String location, String baseName) {
        super(name, "file", location, 0);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public ByteArrayOutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(ByteArrayOutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
