/*
 * Identifiers for this bundle: its plugin id, an extension id built from it, and the event topic
 * that FileEventHandler posts file events to.
 */
package io.toro.coder.filesystem.resources;

public interface FileSystemResourcesConstants {
    public static final String ID_PLUGIN = "io.toro.coder.filesystem.resources";

    public static final String ID_EXT_PROJECT_CREATION_PARTICIPANT = ID_PLUGIN + "." + "CoderProjectCreationParticipant";

    public static final String TOPIC_FILESYSTEM = "coder/filesystem";
}
