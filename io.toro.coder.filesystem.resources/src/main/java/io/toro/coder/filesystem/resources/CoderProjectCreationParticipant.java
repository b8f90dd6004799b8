package io.toro.coder.filesystem.resources;

import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Hook called while a code project is created or updated. Only participate must be implemented;
 * afterCreation and update do nothing by default. participate adds natures and builders to the
 * lists it is given.
 */
public interface CoderProjectCreationParticipant
{
    /**
     * Add additional natures or builders to the newly created code project.
     *
     * @param descriptor
     * @param natures
     * @param builders
     */
    void participate( IProjectDescription descriptor, List<String> natures, List<ICommand> builders );

    /**
     * Apply additional configuration to the newly created code project.
     *
     * @param codeProject
     * @param monitor
     */
    default void afterCreation( IProject codeProject, IProgressMonitor monitor )
    {

    }

    /**
     * Apply any update necessary to the code project.
     *
     * @param codeProject
     * @param monitor
     */
    default void update( IProject codeProject, IProgressMonitor monitor )
    {

    }
}
