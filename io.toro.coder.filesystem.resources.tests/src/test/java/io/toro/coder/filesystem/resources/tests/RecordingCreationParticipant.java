/*
 * Lets tests see which projects the plug-in created and what it asked participants for.
 * participate appends a nature id and a new builder command to the lists it is handed.
 * afterCreation records the project's name in CREATED, a concurrent set that test threads can
 * read, where a name recorded twice counts once.
 */
package io.toro.coder.filesystem.resources.tests;

import io.toro.coder.filesystem.resources.CoderProjectCreationParticipant;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contributed by fragment.xml to the creation participant extension point: adds a nature and a
 * builder, and records the projects it saw created.
 */
public class RecordingCreationParticipant implements CoderProjectCreationParticipant {

    static final String NATURE = "io.toro.coder.filesystem.resources.tests.nature";
    static final String BUILDER = "io.toro.coder.filesystem.resources.tests.builder";
    static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    @Override
    public void participate(IProjectDescription descriptor, List<String> natures, List<ICommand> builders) {
        natures.add(NATURE);
        // The command is made by the descriptor it belongs to, and gets its builder name before it
        // is added to the list.
        ICommand command = descriptor.newCommand();
        command.setBuilderName(BUILDER);
        builders.add(command);
    }

    @Override
    public void afterCreation(IProject codeProject, IProgressMonitor monitor) {
        CREATED.add(codeProject.getName());
    }
}
