/*
 * Stand-in for the instance server's event model: files added, modified or deleted on the server.
 */
package io.toro.integrate.core.event;

import io.toro.integrate.core.fs.FileInfo;

import java.util.List;

public record FileEvent(Action action, List<FileInfo> files) implements IntegrateEvent {

    public enum Action {
        ADDED, MODIFIED, DELETED
    }
}
