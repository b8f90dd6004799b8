/*
 * Vets a workspace move on two counts. The moved code must not clash with a namespace in another
 * Integrate package at its new place, and any code that references it by its current namespace is
 * reported. initialize keeps the resource and destination only when both are IResources, and looks
 * up the IntegrateInstanceManager used for the code search. checkConditions refuses core-package
 * resources and checks a file against the destination folder. For a code package folder it maps
 * every file to its path under the destination and merges the results. Clashes and protected
 * folders are fatal; references and failed reference searches are warnings.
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
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

public class CoderMoveParticipant extends MoveParticipant {
    private IResource resource;
    private IResource destination;
    private IntegrateInstanceManager instanceManager;

    @Override
    protected boolean initialize(Object element) {
        // Returning false leaves this participant out of the refactoring, for example when the
        // move target is not a workspace resource.
        if (element instanceof IResource && getArguments().getDestination() instanceof IResource) {
            resource = (IResource) element;
            destination = (IResource) getArguments().getDestination();
            instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "Coder Move Participant";
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        // This runs before the type dispatch, so nothing in the core package can be moved,
        // whatever its type.
        if (CoderResourceUtil.isIntegrateCorePackageResource(resource)) {
            return RefactoringStatus.createFatalErrorStatus("Integrate Core Package is read only");
        }

        if (resource instanceof IFile) {
            // A single file lands directly in the destination, so the destination's path serves as
            // its target directory; the per-file check appends the file name.
            return checkConditions((IFile) resource, destination.getFullPath(), pm, context);
        } else if (resource instanceof IFolder) {
            return checkConditions((IFolder) resource, pm, context);
        } else {
            return RefactoringStatus.create(Status.OK_STATUS);
        }
    }

    private RefactoringStatus checkConditions(IFolder folder, IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        if (CoderResourceUtil.isIntegratePackage(folder)) {
            return RefactoringStatus.createFatalErrorStatus("Cannot move an Integrate Package");
        }

        // The top-level 'code', 'conf' and 'web' folders cannot move. Only code package folders
        // are walked, and other folders pass without checks.
        if (CoderResourceUtil.isCodeFolder(folder) || CoderResourceUtil.isConfFolder(folder) || CoderResourceUtil.isWebFolder(folder)) {
            return RefactoringStatus.createFatalErrorStatus(String.format("Cannot move '%s' folder", folder.getName()));
        } else if (CoderResourceUtil.isCodePackageFolder(folder)) {
            final RefactoringStatus status = new RefactoringStatus();

            // Only allow Code Package Folders to be moved inside 'code' folder
            if (CoderResourceUtil.isCodePackageFolder(destination) || CoderResourceUtil.isCodeFolder(destination)) {
                try {
                    // Relative paths are taken from the moved folder's parent so the folder name
                    // survives the move. Example: moving /p/code/a into /p/code/c, a file in
                    // /p/code/a/b gets target directory /p/code/c/a/b.
                    IPath basePath = folder.getParent().getFullPath();
                    IPath baseDestPath = destination.getFullPath();

                    // Inside the lambda, resource is the visited member and not the field. Merging
                    // keeps the worst severity, so one clash anywhere makes the whole move fatal,
                    // while warnings from every file are still gathered.
                    folder.accept((resource) -> {
                        if (resource instanceof IFile) {
                            IPath parentPath = resource.getParent().getFullPath();
                            IPath destPath = baseDestPath.append(parentPath.makeRelativeTo(basePath));

                            RefactoringStatus childStatus = checkConditions((IFile) resource, destPath, pm, context);
                            status.merge(childStatus);
                        }

                        // Containers return true so the visitor descends into nested folders;
                        // files end their branch.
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
            } else {
                return RefactoringStatus.createFatalErrorStatus(
                        "Code sources can only be moved inside the 'code' folder");
            }

            return status;
        } else {
            return RefactoringStatus.create(Status.OK_STATUS);
        }
    }

    /**
     * Runs once for a lone file and once per file of a moved package folder. The code-file
     * placement rule tests the overall destination field rather than destPath.
     */
    private RefactoringStatus checkConditions(IFile file, IPath destPath, IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        // Only allow Code File to be moved inside Code Package or 'code' folder
        if (CoderResourceUtil.isCodeFile(file) && !CoderResourceUtil.isCodePackageFolder(destination) && !CoderResourceUtil.isCodeFolder(destination)) {
            return RefactoringStatus.createFatalErrorStatus(String.format(
                    "'%s' files can only be moved inside the 'code' folder", file.getFileExtension()));
        }

        // Namespace, package and instance are derived from the file's path after the move.
        IPath destFilePath = destPath.append(file.getName());

        // Check for conflicting namespace
        String namespace = CoderResourceUtil.getNamespace(destFilePath);
        String packageName = CoderResourceUtil.getIntegratePackageName(destFilePath);
        Optional<IResource> match = CoderResourceUtil.findResource(namespace, file.getFileExtension(),
                CoderResourceUtil.getInstanceName(destFilePath), packageName);

        if (match.isPresent()) {
            // Same file is OK, but namespaces for files outside Integrate Package is not OK
            IResource matchingResource = match.get();
            // The move fails only when the match is a different resource in a different Integrate
            // package. The message names the package of the matching resource, not the target's.
            if (!matchingResource.equals(file) && 
                    !packageName.equals(CoderResourceUtil.getIntegratePackageName(matchingResource.getFullPath()))) {
                return RefactoringStatus.createFatalErrorStatus(String.format("Conflicting namespace '%s' in package '%s'",
                        namespace, CoderResourceUtil.getIntegratePackageName(matchingResource.getFullPath())));
            }
        }

        // Check for references being broken
        CompletableFuture<ReferenceSearchResult> futureResult = instanceManager.getApiFactoryFromPath(file.getFullPath().toString())
                .get().getCodeSearchApi()
                .searchReferenceAsync(CoderResourceUtil.getNamespace(file.getFullPath()), Collections.singletonList(file.getFileExtension()));

        // The reference search above uses the file's current namespace, because existing
        // references point at the old location. The monitor and the pending future go to the job
        // runner before the blocking get.
        try {
            CoderJobRunner.getInstance().checkMonitorCanceled(pm, futureResult, 500);

            ReferenceSearchResult result = futureResult.get();
            // Each hit becomes a separate warning carrying a ReferenceStatusContext that holds the
            // file, the full result and that reference.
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
            // A failed search only warns, so the move can still go ahead after a namespace check
            // that passed.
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
