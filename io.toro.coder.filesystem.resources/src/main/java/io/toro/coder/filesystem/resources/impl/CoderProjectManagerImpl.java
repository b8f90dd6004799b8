/*
 * Keeps one Eclipse workspace project per TORO Integrate instance in step with the instance store,
 * whose change events arrive through handleChanges once init has registered this component as a
 * listener. Each create, remove, update, initialize or close request becomes its own background
 * Job, scheduled through schedule, that looks the project up by the instance name in the workspace
 * root. Creation participants loaded from the extension registry are shared by all jobs: they
 * shape the project description before creation and are called again after opening, on update and
 * on initialization. Jobs answer to families of the form "update-<name>" or "init-<name>", which
 * lets handleChanges cancel pending work for one instance when it disconnects.
 */
package io.toro.coder.filesystem.resources.impl;

import io.toro.coder.filesystem.resources.CoderFileStore;
import io.toro.coder.filesystem.resources.CoderFileSystem;
import io.toro.coder.filesystem.resources.CoderProjectCreationParticipant;
import io.toro.coder.filesystem.resources.CoderProjectManager;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.filesystem.resources.FileSystemResourcesConstants;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = CoderProjectManager.class, immediate = true)
public class CoderProjectManagerImpl implements CoderProjectManager, IntegrateInstanceListener {

    private final static Logger logger = LoggerFactory.getLogger(CoderProjectManagerImpl.class);

    @Reference
    private IntegrateInstanceManager instanceManager;

    @Reference
    private IntegrateInstanceStore instanceStore;

    /**
     * Created lazily by getCreationParticipant and cached from then on, so the extension registry
     * is read at most once per component instance, even when it yields no participants.
     */
    private List<CoderProjectCreationParticipant> creationParticipants;

    /**
     * Registration must happen on activation, because handleChanges is the only path by which
     * added, removed or changed instances reach this manager.
     */
    @Activate
    public void init() {
        instanceStore.addIntegrateInstanceListener(this);
    }

    /**
     * Removes the listener so a deactivated component no longer receives change events or
     * schedules jobs.
     */
    @Deactivate
    public void dispose() {
        instanceStore.removeIntegrateInstanceListener(this);
    }

    @Override
    public void createCoderProject(IntegrateInstance integrateInstance) {
        // Schedules nothing unless the store still knows the instance and it has an active user;
        // an instance added without an active user therefore gets no project until it is created
        // again later.
        if (!instanceStore.getInstanceByName(integrateInstance.getName()).isPresent()) {
            return;
        }
        if (!instanceStore.getActiveUser(integrateInstance).isPresent()) {
            return;
        }
        CreateCoderProjectJob job = new CreateCoderProjectJob(integrateInstance);
        schedule(job);
    }

    @Override
    public void removeCoderProject(IntegrateInstance integrateInstance) {
        // Both removal overloads go through the name, because the removal job only needs the
        // project name and works even after the store has dropped the instance.
        removeCoderProject(integrateInstance.getName());
    }

    @Override
    public void createCoderProject(String instanceName) {
        // The name is resolved through the store first; an unknown name is silently ignored, and
        // the instance overload then repeats the store checks.
        instanceStore.getInstanceByName(instanceName).ifPresent(this::createCoderProject);
    }

    @Override
    public void removeCoderProject(String instanceName) {
        RemoveCoderProjectJob job = new RemoveCoderProjectJob(instanceName);
        schedule(job);
    }

    @Override
    public void updateCoderProject(IntegrateInstance integrateInstance) {
        // getProject only returns a handle, so exists() decides; a missing project is not created
        // here, and nothing is scheduled for it.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(integrateInstance.getName());
        if (project.exists()) {
            schedule(new UpdateCoderProjectJob(project, integrateInstance));
        }
    }

    @Override
    public void updateCoderProject(String instanceName) {
        instanceStore.getInstanceByName(instanceName).ifPresent(instance -> updateCoderProject(instance));
    }

    @Override
    public void update() {
        // Every instance known to the store is passed to updateCoderProject, which skips instances
        // whose project does not exist.
        instanceStore.getInstances().forEach(this::updateCoderProject);
    }

    @Override
    public void initialize() {
        logger.info("Initializing all projects");
        // A system job does the scanning off the caller's thread. It first schedules an
        // InitializeCoderProject for every workspace project, which opens, closes or removes it
        // according to the store. It then creates projects only for instances that have none yet.
        Job.createSystem("Initializing all projects", monitor -> {
            for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                schedule(new InitializeCoderProject(project.getName()));
            }
            for (IntegrateInstance instance : instanceStore.getInstances()) {
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instance.getName());
                if (project != null && project.exists())
                    continue;
                createCoderProject(instance);
            }
        }).schedule();
    }

    @Override
    public void handleChanges(IntegrateInstanceChangedEvent event) {
        // Removals are scheduled before additions, so a name that was both removed and added gets
        // its remove job queued first.
        event.getRemoved().forEach(this::removeCoderProject);
        event.getAdded().forEach(this::createCoderProject);
        // A user change reopens and refreshes the project when the instance still has an active
        // user, and closes it otherwise.
        event.getChangedUser().forEach(instance -> {
            if (instanceStore.getActiveUser(instance).isPresent()) {
                updateCoderProject(instance);
            } else {
                closeCoderProject(instance);
            }
        });
        event.getConnectionChanged().forEach(instance -> {
            if (instance.isConnected()) {
                updateCoderProject(instance);
            } else {
                // These family names match belongsTo in UpdateCoderProjectJob and
                // InitializeCoderProject, so pending refresh and build work for this instance is
                // cancelled before the project is closed.
                Job.getJobManager().cancel("update-" + instance.getName());
                Job.getJobManager().cancel("init-" + instance.getName());
                IProject project = getProject(instance);
                if (project != null && project.isOpen()) {
                    closeCoderProject(instance);
                }
            }
        });
    }

    private void closeCoderProject(IntegrateInstance instance) {
        schedule(new CloseCoderProjectJob(instance));
    }

    /**
     * Marks every job as user-initiated before scheduling it; all jobs of this class are started
     * through here.
     */
    private void schedule(Job job) {
        job.setUser(true);
        job.schedule();
    }

    private void configureProjectDescription(IProjectDescription projectDescription, IProgressMonitor monitor) {

        // The arrays are copied into ArrayLists because Arrays.asList is fixed-size and
        // participants may add or remove entries; the lists are written back to the description
        // afterwards.
        List<ICommand> commands = new ArrayList<>(Arrays.asList(projectDescription.getBuildSpec()));
        List<String> natures = new ArrayList<>(Arrays.asList(projectDescription.getNatureIds()));

        getCreationParticipant().forEach(participant -> participant.participate(projectDescription, natures, commands));

        projectDescription.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
        projectDescription.setNatureIds(natures.toArray(new String[natures.size()]));
    }

    /**
     * Synchronized so concurrent jobs don't both build the list. An extension whose class fails to
     * load is logged and skipped, so the others are still used.
     */
    private synchronized List<CoderProjectCreationParticipant> getCreationParticipant() {
        if (creationParticipants == null) {
            creationParticipants = new ArrayList<>();
            IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
            IConfigurationElement[] configs = extensionRegistry
                    .getConfigurationElementsFor(FileSystemResourcesConstants.ID_EXT_PROJECT_CREATION_PARTICIPANT);

            for (IConfigurationElement config : configs) {
                try {
                    CoderProjectCreationParticipant participant = (CoderProjectCreationParticipant)
                            config.createExecutableExtension("class");
                    creationParticipants.add(participant);
                } catch (CoreException e) {
                    logger.error("Failed to load project creation participants", e);
                }
            }
        }
        return creationParticipants;
    }

    private IProject getProject(IntegrateInstance instance) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(instance.getName());
    }

    /**
     * Builds the description with a coder location URI and participant natures and builders,
     * creates the project, and opens it only when the instance is connected.
     */
    private class CreateCoderProjectJob extends Job {

        private IntegrateInstance instance;

        public CreateCoderProjectJob(IntegrateInstance instance) {
            super("Creating TORO Integrate Instance project " + instance.getName());
            this.instance = instance;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Of the 100 ticks, 5, 10 and 60 are reported, so progress reaches 75 before the job
            // ends.
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
            subMonitor.subTask("Creating URI for " + instance.getName());
            if (subMonitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            URI uri = CoderResourceUtil.fromPath(instance.getName());
            subMonitor.worked(5);
            subMonitor.subTask("Creating project description");
            IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(instance.getName());
            description.setLocationURI(uri);
            configureProjectDescription(description, subMonitor);

            subMonitor.worked(10);
            if (subMonitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            subMonitor.subTask("Creating project");
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instance.getName());

            try {
                // An existing project with the same name is reported as an error instead of being
                // overwritten.
                if (project.exists()) {
                    return new Status(IStatus.ERROR, FileSystemResourcesConstants.ID_PLUGIN, String.format("TORO Integrate Instance project %s already exist", instance.getName()));
                }
                project.create(description, subMonitor);
            } catch (CoreException e) {
                return new Status(IStatus.ERROR, FileSystemResourcesConstants.ID_PLUGIN,
                        "Error while creating TORO Integrate Instance project", e);
            }
            subMonitor.worked(60);

            subMonitor.subTask("Opening project");
            try {
                // A disconnected instance leaves the new project created but not opened, and
                // afterCreation is not called; a later update or initialize can open it.
                if (this.instance.isConnected()) {
                    project.open(subMonitor);
                    getCreationParticipant().forEach(participant -> participant.afterCreation(project, subMonitor));
                }
            } catch (CoreException e) {
                return new Status(IStatus.ERROR, FileSystemResourcesConstants.ID_PLUGIN,
                        "Error while opening TORO Integrate Instance project", e);
            }
            return Status.OK_STATUS;
        }

        /**
         * Family "create-<name>"; handleChanges cancels only the update and init families, so
         * creation is not cancelled by a disconnect.
         */
        public boolean belongsTo(Object family) {
            return Objects.equals("create-" + this.instance.getName(), family);
        }
    }

    /**
     * Deletes the workspace project together with its contents and then removes the folder named
     * after the project under the workspace root location.
     */
    private class RemoveCoderProjectJob extends Job {

        private String projectName;

        public RemoveCoderProjectJob(String projectName) {
            super("Removing TORO Integrate Instance project " + projectName);
            this.projectName = projectName;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
            subMonitor.subTask("Retrieving TORO Integrate Instance project");
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
            // A project that no longer exists ends the job with CANCEL_STATUS rather than an
            // error.
            if (!project.exists()) {
                return Status.CANCEL_STATUS;
            }
            subMonitor.worked(2);
            if (subMonitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            subMonitor.subTask("Removing TORO Integrate Instance project");
            try {
                // Fails with a ClassCastException if the "coder" scheme is not served by a
                // CoderFileSystem; a CoreException from the lookup is returned as an error status.
                CoderFileSystem fileSystem = (CoderFileSystem) EFS.getFileSystem("coder");
                CoderFileStore store = fileSystem.getProjectStore(project.getName());

                if (store != null) {
                    // The root store is invalidated before the project is deleted, and it is
                    // removed from the file system only after deletion.
                    store.invalidate();
                }
                // The folder path is built from the workspace root location and the project name,
                // for example "<root>/dev-instance" for an instance named dev-instance.
                String projectPath = Paths.get(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), project.getName()).toString();

                project.delete(true, true, subMonitor);
                // The invalidated root store is dropped, so a project made again lists the server anew.
                if (store != null) {
                    fileSystem.removeRootStore(store);
                }
                FileUtils.deleteDirectory(new File(projectPath));
            } catch (CoreException e) {
                return new Status(IStatus.ERROR, FileSystemResourcesConstants.ID_PLUGIN,
                        "Error while removing TORO Integrate Instance project", e);
            } catch (IOException e) {
                // A failure to delete the local folder is only logged; the job still returns OK
                // because the workspace project is already gone.
                logger.error("Failed to delete project folder from local file system", e);
            }
            return Status.OK_STATUS;
        }

        public boolean belongsTo(Object family) {
            return Objects.equals("remove-" + this.projectName, family);
        }
    }

    /**
     * Brings an existing project up to date for a connected instance: it opens the project if
     * closed, lets participants update it, refreshes from the file system at infinite depth and
     * runs a full build.
     */
    private class UpdateCoderProjectJob extends Job {

        private IProject coderProject;
        private IntegrateInstance instance;

        public UpdateCoderProjectJob(IProject coderProject, IntegrateInstance instance) {
            super("Updating TORO Integrate Instance project " + coderProject.getName());
            this.coderProject = coderProject;
            this.instance = instance;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 1);
            subMonitor.subTask("Refreshing TORO Integrate Instance project");
            // A disconnected instance is skipped with OK, so updating never opens a project whose
            // instance is offline.
            if (!instance.isConnected()) {
                return Status.OK_STATUS;
            }
            try {
                if (!coderProject.isOpen()) {
                    coderProject.open(subMonitor);
                }
                getCreationParticipant().forEach(participant -> participant.update(coderProject, subMonitor));
                coderProject.refreshLocal(IResource.DEPTH_INFINITE, subMonitor);
                coderProject.build(IncrementalProjectBuilder.FULL_BUILD, subMonitor);
            } catch (CoreException e) {
                logger.error("Failed to update TORO Integrate Instance project", e);
                return new Status(IStatus.ERROR, FileSystemResourcesConstants.ID_PLUGIN,
                        "Error while updating TORO Integrate Instance project", e);
            }
            return Status.OK_STATUS;
        }

        public boolean belongsTo(Object family) {
            return Objects.equals("update-" + this.instance.getName(), family);
        }
    }

    /**
     * Reconciles one existing workspace project with the store at startup: a name without an
     * instance is removed, a disconnected instance's project is closed, and a connected one is
     * opened, updated, refreshed and built.
     */
    private class InitializeCoderProject extends Job {

        private String projectName;

        public InitializeCoderProject(String projectName) {
            super("Initializing TORO Integrate Instance project '" + projectName + "'");
            this.projectName = projectName;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {

            logger.info("Initializing Integrate instance project");
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
            subMonitor.subTask("Retrieving workspace TORO Integrate Instance projects");

            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

            subMonitor.worked(10);

            if (subMonitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            subMonitor.subTask("Verifying TORO Integrate Instance project '" + projectName + "' validity");
            try {
                Optional<IntegrateInstance> instance = instanceStore.getInstanceByName(project.getName());
                if (!instance.isPresent()) {
                    // This schedules a separate RemoveCoderProjectJob instead of deleting inline,
                    // so this job finishes without waiting for the deletion.
                    removeCoderProject(project.getName());
                } else {
                    if (!instance.get().isConnected()) {
                        if (project.isOpen())
                            project.close(subMonitor);
                    } else {
                        project.open(subMonitor);
                        getCreationParticipant().forEach(participant -> participant.update(project, subMonitor));
                        project.refreshLocal(IResource.DEPTH_INFINITE, subMonitor);
                        project.build(IncrementalProjectBuilder.FULL_BUILD, subMonitor);
                    }

                }
            } catch (CoreException e) {
                // The CoreException's own status is returned, so the reason from the failing open,
                // close, refresh or build is kept.
                return e.getStatus();
            }
            // 10 ticks for lookup plus 90 for verification make up the full 100 declared above.
            subMonitor.worked(90);

            if (subMonitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public boolean belongsTo(Object family) {
            return Objects.equals("init-" + this.projectName, family);
        }
    }

    /**
     * Closes a project found either directly or through the name of an instance; the project
     * handle is resolved lazily in run when only the instance was given.
     */
    private class CloseCoderProjectJob extends Job {

        private IntegrateInstance instance;
        private IProject project;

        public CloseCoderProjectJob(IntegrateInstance instance) {
            super("Closing TORO Integrate Instance project " + instance.getName());
            this.instance = instance;
        }

        public CloseCoderProjectJob(IProject project) {
            super("Closing TORO Integrate Instance project " + project.getName());
            this.project = project;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
            subMonitor.subTask("Retrieving TORO Integrate Instance project");

            if (project == null) {
                project = ResourcesPlugin.getWorkspace().getRoot().getProject(instance.getName());
            }
            // A missing project counts as already closed and the job returns OK.
            if (!project.exists()) {
                return Status.OK_STATUS;
            }
            subMonitor.worked(2);
            if (subMonitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            try {
                project.close(subMonitor);
                subMonitor.worked(8);
            } catch (CoreException e) {
                e.printStackTrace();
                return new Status(IStatus.ERROR, FileSystemResourcesConstants.ID_PLUGIN, "Error while closing TORO Integrate Instance project", e);
            }
            return Status.OK_STATUS;
        }

        /**
         * Family "close-<name>", built from the instance's name.
         */
        public boolean belongsTo(Object family) {
            return Objects.equals("close-" + this.instance.getName(), family);
        }
    }
}
