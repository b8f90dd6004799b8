/*
 * Vets a rename of a workspace resource by checking the renamed path for namespace clashes with
 * other Integrate packages and by reporting code that references the old namespace. initialize
 * computes the new path once, and every check works from it. A renamed file is checked at that
 * path. A renamed code package folder has each file beneath it mapped under the new folder path
 * and checked, with the results merged into one status. Core-package resources, Integrate packages
 * and the 'code', 'conf' and 'web' folders are refused; references and failed searches are
 * warnings.
 */
package io.toro.coder.filesystem.resources.refactoring;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.CoderJobRunner;
import io.toro.integrate.core.search.code.ReferenceSearchResult;

import java.util.Collections;
import java.util.Optional;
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
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class CoderRenameParticipant extends RenameParticipant {
    private IResource resource;
    private String newName;
    private IPath newPath;
    private IntegrateInstanceManager instanceManager;

    @Override
    protected boolean initialize(Object element) {
        if (element instanceof IResource) {
            resource = (IResource) element;
            newName = getArguments().getNewName();
            // The last segment of the current path is swapped for the new name, so the parent
            // stays the same. Example: /p/code/a renamed to z gives /p/code/z.
            newPath = resource.getFullPath().removeLastSegments(1).append(newName);
            instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "Coder Rename Participant";
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        // This runs before any type check, so core-package resources keep their names whatever
        // their type.
        if (CoderResourceUtil.isIntegrateCorePackageResource(resource)) {
            return RefactoringStatus.createFatalErrorStatus("Integrate Core Package is read only");
        }

        if (resource instanceof IFile) {
            // For a file, newPath is already its full new path with the name included, so it is
            // passed as is.
            return checkConditions((IFile) resource, newPath, pm, context);
        } else if (resource instanceof IFolder) {
            return checkConditions((IFolder) resource, pm, context);
        } else {
            return RefactoringStatus.create(Status.OK_STATUS);
        }
    }

    private RefactoringStatus checkConditions(IFolder folder, IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        if (CoderResourceUtil.isIntegratePackage(folder)) {
            return RefactoringStatus.createFatalErrorStatus("Cannot rename an Integrate Package");
        }

        // These fixed folders and Integrate packages cannot be renamed. Only code package folders
        // are walked, and any other folder passes.
        if (CoderResourceUtil.isCodeFolder(folder) || CoderResourceUtil.isConfFolder(folder) || CoderResourceUtil.isWebFolder(folder)) {
            return RefactoringStatus.createFatalErrorStatus(String.format("Cannot rename '%s' folder", folder.getName()));
        } else if (CoderResourceUtil.isCodePackageFolder(folder)) {
            final RefactoringStatus status = new RefactoringStatus();

            try {
                folder.accept((resource) -> {
                    if (resource instanceof IFile) {
                        // The relative part includes the file name. Example: renaming /p/code/a to
                        // z, the file /p/code/a/b/x.ext becomes /p/code/z/b/x.ext.
                        IPath newFilePath = newPath.append(resource.getFullPath().makeRelativeTo(folder.getFullPath()));
                        RefactoringStatus childStatus = checkConditions((IFile) resource, newFilePath, pm, context);
                        // Merging keeps the worst severity, so a clash in any file makes the
                        // rename fatal, while the walk still reports every file.
                        status.merge(childStatus);
                    }

                    // Containers return true so nested folders are visited too.
                    if (resource instanceof IFolder || resource instanceof IContainer) {
                        return true;
                    } else {
                        return false;
                    }
                });
            } catch (CoreException e) {
                // The files not yet walked were not checked, so the refactoring is refused.
                status.addFatalError("Could not check for conflicting namespaces\nReason: " + e.getMessage());
            }

            return status;
        } else {
            return RefactoringStatus.create(Status.OK_STATUS);
        }
    }

    /**
     * newFilePath is the file's full path after the rename. No code-file placement rule is needed
     * because a rename never changes the parent.
     */
    private RefactoringStatus checkConditions(IFile file, IPath newFilePath, IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        // Check for conflicting namespace
        String namespace = CoderResourceUtil.getNamespace(newFilePath);
        String packageName = CoderResourceUtil.getIntegratePackageName(newFilePath);
        Optional<IResource> match = CoderResourceUtil.findResource(namespace, file.getFileExtension(),
                CoderResourceUtil.getInstanceName(newFilePath), packageName);
        if (match.isPresent()) {
            // Same file is OK, but namespaces for files outside Integrate Package is not OK
            IResource matchingResource = match.get();
            // The rename fails only when the match is another resource in another Integrate
            // package; a match in the target's own package passes.
            if (!matchingResource.equals(file) && !packageName.equals(CoderResourceUtil.getIntegratePackageName(matchingResource.getFullPath()))) {
                return RefactoringStatus.createFatalErrorStatus(String.format("Conflicting namespace '%s' in package '%s'",
                        namespace, CoderResourceUtil.getIntegratePackageName(matchingResource.getFullPath())));
            }
        }

        // Check for references being broken
        CompletableFuture<ReferenceSearchResult> futureResult = instanceManager.getApiFactoryFromPath(file.getFullPath().toString())
                .get().getCodeSearchApi()
                .searchReferenceAsync(CoderResourceUtil.getNamespace(file.getFullPath()), Collections.singletonList(file.getFileExtension()));

        // The search above looks up references to the file's current namespace, since those are
        // what the rename would break. The monitor and the future go to the job runner before the
        // blocking get.
        try {
            CoderJobRunner.getInstance().checkMonitorCanceled(pm, futureResult, 500);

            ReferenceSearchResult result = futureResult.get();
            // Every hit becomes its own warning with a ReferenceStatusContext, so the user sees
            // each referencing location.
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
            // A failed search only warns, so it does not by itself stop the rename.
            return RefactoringStatus
                    .createWarningStatus("Could not check for references\nReason: " + e.getMessage());
        } catch (InterruptedException e) {
            // An interrupt while waiting for the search is reported as a cancel of the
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
