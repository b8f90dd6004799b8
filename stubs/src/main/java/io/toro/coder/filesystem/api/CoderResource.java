/*
 * Stand-in for the file system API bundle of the larger program: a file or folder on an instance
 * server, at a location "/<instance>/<path>".
 */
package io.toro.coder.filesystem.api;

public class CoderResource {

    private final String name;
    private final String location;
    private long lastModified;
    private long size;
    private boolean readOnly;

    public CoderResource(String name, String type, String location, long lastModified) {
        this.name = name;
        this.location = location;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
