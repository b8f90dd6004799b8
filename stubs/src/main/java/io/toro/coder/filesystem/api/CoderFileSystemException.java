/*
 * Stand-in for the file system API bundle of the larger program: an error of the instance
 * server, with its code (269: the resource does not exist).
 */
package io.toro.coder.filesystem.api;

import java.io.IOException;

public class CoderFileSystemException extends IOException {

    private static final long serialVersionUID = 1L;

    public final int code;

    public CoderFileSystemException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
