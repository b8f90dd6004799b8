/*
 * Stand-in for the file system API bundle of the larger program: a folder with the children the
 * server listed.
 */
package io.toro.coder.filesystem.api;

import java.util.ArrayList;
import java.util.List;

public class CoderDirectory extends CoderResource {

    private final List<CoderResource> children = new ArrayList<>();

    public CoderDirectory(String name, String location) {
        super(name, "directory", location, 0);
    }

    public List<CoderResource> getChildren() {
        return children;
    }

    public CoderResource getChild(String name) {
        return children.stream().filter(child -> child.getName().equals(name)).findFirst().orElse(null);
    }
}
