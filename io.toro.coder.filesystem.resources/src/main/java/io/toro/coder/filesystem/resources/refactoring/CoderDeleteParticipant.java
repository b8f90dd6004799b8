/*
 * Vets a workspace delete by looking for code elsewhere that still references what is being
 * removed, and contributes no change of its own. initialize keeps the resource and looks up the
 * IntegrateInstanceManager service, which is needed to reach the code search API. checkConditions
 * refuses core-package resources and runs one reference search for a file. For a code package
 * folder it runs that search for every file beneath it and keeps only the hits that point outside
 * the folder. References yield warnings, so the user can still confirm the delete; only protected
 * resources are fatal.
 */
package io.toro.coder.filesystem.resources.refactoring;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.CoderJobRunner;
import io.toro.integrate.core.search.code.ReferenceSearchResult;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.RefactoringStatusEntry;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.DeleteParticipant;

public class CoderDeleteParticipant extends DeleteParticipant {
    private IResource resource;
    private IntegrateInstanceManager instanceManager;

    @Override
    protected boolean initialize(Object element) {
        if (element instanceof IResource) {
            resource = (IResource) element;
            // The service is fetched once here and reused by every per-file search, including each
            // file of a folder walk.
            instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "Coder Delete Participant";
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        if (CoderResourceUtil.isIntegrateCorePackageResource(resource)) {
            return RefactoringStatus.createFatalErrorStatus("Integrate Core Package is read only");
        }

        if (resource instanceof IFile) {
            return checkConditions((IFile) resource, pm, context);
        } else if (resource instanceof IFolder) {
            return checkConditions((IFolder) resource, pm, context);
        } else {
            return RefactoringStatus.create(Status.OK_STATUS);
        }
    }

    private RefactoringStatus checkConditions(IFolder folder, IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        // Integrate packages and the 'code', 'conf' and 'web' folders are refused. Folders that
        // are not code package folders pass without any search.
        if (CoderResourceUtil.isIntegratePackage(folder)) {
            return RefactoringStatus.createFatalErrorStatus("Cannot delete an Integrate Package this way");
        }

        if (CoderResourceUtil.isCodeFolder(folder) || CoderResourceUtil.isConfFolder(folder) || CoderResourceUtil.isWebFolder(folder)) {
            return RefactoringStatus.createFatalErrorStatus(String.format("Cannot delete '%s' folder", folder.getName()));
        } else if (CoderResourceUtil.isCodePackageFolder(folder)) {
            final RefactoringStatus status = new RefactoringStatus();

            try {
                // Each file is searched on its own and its entries are filtered through
                // mergeStatuses. As a result, references between files that are deleted together
                // raise no warning.
                folder.accept((resource) -> {
                    if (resource instanceof IFile) {
                        RefactoringStatus childStatus = checkConditions((IFile) resource, pm, context);
                        mergeStatuses(folder, status, childStatus);
                    }

                    // Containers return true so the visitor reaches files in nested subfolders.
                    if (resource instanceof IFolder || resource instanceof IContainer) {
                        return true;
                    } else {
                        return false;
                    }
                });
            } catch (CoreException e) {
                // As for a failed search, the references that were not checked give a warning.
                status.addWarning("Could not check for references\nReason: " + e.getMessage());
            }

            return status;
        } else {
            return RefactoringStatus.create(Status.OK_STATUS);
        }
    }

    // Keeps only reference entries located outside the folder being deleted
    private void mergeStatuses(IFolder baseFolder, RefactoringStatus receiver, RefactoringStatus status) {
        // Each reference path is built by appending the reference location to the folder's
        // instance name, then tested against the folder's full path. Example, if the instance name
        // were the first segment p: when deleting p/code/a, a hit at code/a/x becomes p/code/a/x
        // and is dropped, while code/b/y is kept. Entries without a ReferenceStatusContext, such
        // as the warning from a failed search, are not copied into receiver.
        IPath basePath = new Path(CoderResourceUtil.getInstanceName(baseFolder.getFullPath()));
        for (RefactoringStatusEntry entry : status.getEntries()) {
            if (entry.getContext() instanceof ReferenceStatusContext) {
                ReferenceStatusContext context = (ReferenceStatusContext) entry.getContext();
                IPath referencePath = basePath.append(new Path(context.getReference().location()));
                if (!baseFolder.getFullPath().isPrefixOf(referencePath)) {
                    receiver.addEntry(entry);
                }
            }
        }
    }

    /**
     * The search goes through the API of the instance that owns the file's path, using the file's
     * current namespace and its extension as the only file type. It runs asynchronously and is
     * waited on below.
     */
    private RefactoringStatus checkConditions(IFile file, IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        CompletableFuture<ReferenceSearchResult> futureResult = instanceManager.getApiFactoryFromPath(file.getFullPath().toString())
                .get().getCodeSearchApi()
                .searchReferenceAsync(CoderResourceUtil.getNamespace(file.getFullPath()), Collections.singletonList(file.getFileExtension()));

        try {
            // The monitor and the pending future are handed to the job runner before the blocking
            // get.
            CoderJobRunner.getInstance().checkMonitorCanceled(pm, futureResult, 500);

            ReferenceSearchResult result = futureResult.get();
            // Each match becomes its own warning carrying a ReferenceStatusContext, which
            // mergeStatuses reads back to locate the reference.
            if (result.totalHits() > 0) {
                RefactoringStatus status = new RefactoringStatus();
                result.matches()
                        .forEach(reference -> status.addWarning(
                                String.format("References of '%s' found in '%s'", file.getName(), reference.location()),
                                new ReferenceStatusContext(file, result, reference)));
                return status;
            } else {
                return RefactoringStatus.create(Status.OK_STATUS);
            }
        } catch (ExecutionException e) {
            // A failed search gives a warning and not an error, so on its own it does not block
            // the delete.
            return RefactoringStatus
                    .createWarningStatus("Could not check for references\nReason: " + e.getMessage());
        } catch (InterruptedException e) {
            // An interrupt while waiting for the search is reported as a cancel of the whole
            // refactoring.
            throw new OperationCanceledException();
        }
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // This Participant doesn't implement a Change itself
        return null;
    }
}
