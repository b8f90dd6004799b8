package io.toro.coder.filesystem.resources;

import io.toro.coder.integrate.api.IntegrateInstance;

/**
 * Creates, removes and updates coder projects. Each operation takes either the instance or a URI
 * string.
 */
public interface CoderProjectManager
{
    /**
     * Creates a coder project for the given instance.
     *
     * @param instance
     */
    void createCoderProject( IntegrateInstance instance );

    /**
     * Removes the project associated with the given instance from the workspace.
     *
     * @param instance
     *            the instance whose project should be removed from the workspace
     */
    void removeCoderProject( IntegrateInstance instance );

    /**
     * Creates a coder project for the given instance.
     *
     * @param uri
     */
    void createCoderProject( String uri );

    /**
     * Removes the project associated with the given instance from the workspace.
     *
     * @param uri
     *            the instance whose project should be removed from the workspace
     */
    void removeCoderProject( String uri );

    /**
     * Updates the project for one instance. The String overload takes a URI, matching the create
     * and remove overloads.
     */
    void updateCoderProject( IntegrateInstance instance );

    void updateCoderProject( String uri );

    void update();

    void initialize();
}
