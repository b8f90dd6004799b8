/*
 * Keeps the workspace in step with file and package changes reported by integrate instances, and
 * rebroadcasts file changes on the OSGi event bus. support accepts file events and package add or
 * delete events. handle wraps each event with its instance and routes file events to per-file
 * store updates, and package adds or deletes to a refresh of the whole instance project. Every
 * refresh goes through scheduleRefresh, which pools paths into one delayed RefreshJob guarded by
 * the handler's lock; the job refreshes each path or its nearest existing ancestor.
 */
package io.toro.coder.filesystem.resources;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.event.FileEvent;
import io.toro.integrate.core.event.IntegrateEvent;
import io.toro.integrate.core.event.PackageEvent;
import io.toro.integrate.core.fs.FileInfo;
import io.toro.integrate.core.ipackage.Package;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class FileEventHandler implements CoderEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(FileEventHandler.class);

    @Reference
    private EventAdmin eventAdmin;

    private IWorkspaceRoot workspaceRoot;

    private CoderFileSystem fileSystem;

    private RefreshJob refreshJob;

    @Override
    public boolean support(final IntegrateEvent event) {
        if(event instanceof FileEvent) {
            return true;
        }
        if(event instanceof PackageEvent) {
            PackageEvent pckgEvent = (PackageEvent)event;
            // Package events other than ADDED and DELETED are declined, as are all other event
            // types below.
            if(pckgEvent.event()!= Package.Event.ADDED && pckgEvent.event()!= Package.Event.DELETED) return false;
            return true;
        }
        return false;
    }

    @Override
    public void handle(final IntegrateInstance integrateInstance, final IntegrateEvent event) {
        if(event instanceof FileEvent) {
            processFileEvent(new CoderIntegrateEvent<FileEvent>(integrateInstance, (FileEvent)event));
        }
        if(event instanceof PackageEvent) {
            processPackageEvent(new CoderIntegrateEvent<PackageEvent>(integrateInstance, (PackageEvent)event));
        }
    }

    private void processFileEvent(final CoderIntegrateEvent<FileEvent> fileEvent) {
        refreshFile(fileEvent);
        // Sent after the refreshes are queued, asynchronously through EventAdmin.postEvent, with
        // the wrapped event under the "data" key on TOPIC_FILESYSTEM.
        eventAdmin.postEvent(new Event(FileSystemResourcesConstants.TOPIC_FILESYSTEM, ImmutableMap.of("data", fileEvent)));
    }

    private void processPackageEvent(final CoderIntegrateEvent<PackageEvent> packageEvent) {
        if(packageEvent.getEvent().event()== Package.Event.ADDED || packageEvent.getEvent().event()== Package.Event.DELETED) {
            // The instance project's workspace path is /<instance name>, so the whole project is
            // refreshed.
            scheduleRefresh("/" + packageEvent.getInstance().getName());
        }
    }

    private void refreshFile(final CoderIntegrateEvent<FileEvent> fileEvent) {
        for(final FileInfo fileInfo:fileEvent.getEvent().files()) {
            final IPath fullPath = new Path("/" + fileEvent.getInstance().getName()).append(fileInfo.path().toString());
            final String filePath = fullPath.toString();
            final URI fileURI = CoderResourceUtil.fromPath(filePath);
            final IPath parentPath = fullPath.removeLastSegments(1);
            final URI parentURI = CoderResourceUtil.fromPath(parentPath.toString());



            if(fileEvent.getEvent().action()== FileEvent.Action.ADDED) {
                // The new file is usually not yet a workspace member, so RefreshJob walks up to
                // its nearest existing ancestor; the parent store is also marked with
                // setForceRefresh before its path is queued.
                scheduleRefresh(filePath);
                final IFileStore parentStore = getFileSystem().getStore(parentURI);
                if(parentStore instanceof CoderFileStore) {
                    final CoderFileStore coderStore = (CoderFileStore)parentStore;
                    coderStore.setForceRefresh(true);
                    scheduleRefresh(parentPath.toString());
                }
            } else {
                final IFileStore fileStore = getFileSystem().getStore(fileURI);
                if(fileStore instanceof CoderFileStore) {
                    final CoderFileStore coderStore = (CoderFileStore)fileStore;
                    if(fileEvent.getEvent().action()== FileEvent.Action.MODIFIED) {
                        // Stamps the cached info with the event's modification time before
                        // refreshing the store, then queues the file path.
                        coderStore.fetchInfo().setLastModified(fileInfo.lastModified());
                        coderStore.refresh();
                        scheduleRefresh(filePath);
                    } else if(fileEvent.getEvent().action()== FileEvent.Action.DELETED) {
                        // The file is removed from the store, so its parent is the path refreshed.
                        coderStore.delete();
                        scheduleRefresh(parentPath.toString());
                    }
                }
            }
        }
    }

    private CoderFileSystem getFileSystem() {
        // Looked up on first use through EFS by the coder scheme; on failure the error is logged,
        // null is returned, and the lookup is tried again on the next call.
        if(fileSystem==null) {
            try {
                fileSystem = (CoderFileSystem)EFS.getFileSystem("coder");
            } catch (CoreException e) {
                logger.error("Failed to retrieve CoderFileSystem", e);
            }
        }
        return fileSystem;
    }

    // Paths are collected into a delayed job while it is still sleeping, so bursts of events share one refresh
    private synchronized void scheduleRefresh(final String path) {
        // Once the job runs or ends it no longer takes paths, so a new job with a 1500 ms delay is
        // started. The lock keeps the state check and the add apart from the job taking its paths.
        if(refreshJob==null || refreshJob.getState()!= Job.SLEEPING) {
            refreshJob = new RefreshJob();
            refreshJob.setSystem(true);
            refreshJob.schedule(1500);
        }
        // The set drops repeated paths and keeps first-arrival order; a job that has already woken
        // waits in run for this same lock, so a path added here is still taken.
        refreshJob.paths.add(path);
    }

    private IWorkspaceRoot getRoot() {
        if(workspaceRoot==null) workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        return workspaceRoot;
    }

    private class RefreshJob extends Job {

        private Set<String> paths = new LinkedHashSet<>();

        public RefreshJob() {
            super("Auto Refresh");
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            // Copies the paths under the handler's lock and refreshes them outside it, so
            // scheduleRefresh is not blocked during workspace refreshes; cancelling stops the job
            // between paths.
            final String[] taken;
            synchronized(FileEventHandler.this) {
                taken = paths.toArray(new String[0]);
            }
            for(final String path:taken) {
                if(monitor.isCanceled()) return Status.CANCEL_STATUS;
                refresh(path, monitor);
            }
            return Status.OK_STATUS;
        }

        private void refresh(final String path, final IProgressMonitor monitor) {
            // Refreshes the member and everything below it. A path not yet in the workspace falls
            // back one segment at a time, so /inst/pkg/new/A.groovy refreshes /inst/pkg when new
            // does not exist. A missing one-segment path is dropped.
            final IPath childPath = new Path(path);
            final IResource resource = getRoot().findMember(childPath);
            if(resource!=null) {
                try {
                    resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                } catch (CoreException e) {
                    logger.error("Failed to refresh file", e);
                }
            } else if(childPath.segmentCount()>1){
                refresh(childPath.removeLastSegments(1).toString(), monitor);
            }
        }
    }

}
