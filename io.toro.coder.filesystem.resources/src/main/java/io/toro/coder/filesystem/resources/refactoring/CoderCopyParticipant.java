/*
 * Vets a workspace copy before it runs and contributes no change of its own. initialize keeps the
 * copied resource and the destination only when both are IResources, so the checks below can rely
 * on both fields being set. checkConditions first refuses anything in the Integrate core package.
 * It then sends a file straight to the per-file check, with the destination folder as its target
 * directory. A folder goes to the folder check, which walks the files beneath a code package
 * folder and merges each file's result into one status. Anything else, such as a project, passes.
 */
package io.toro.coder.filesystem.resources.refactoring;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.Optional;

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
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;

public class CoderCopyParticipant extends CopyParticipant {
    private IResource resource;
    private IResource destination;

    @Override
    protected boolean initialize(Object element) {
        // Returning false leaves this participant out of the refactoring, for example when the
        // copy target is not a workspace resource.
        if (element instanceof IResource && getArguments().getDestination() instanceof IResource) {
            resource = (IResource) element;
            destination = (IResource) getArguments().getDestination();
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "Coder Copy Participant";
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        // This runs before the type dispatch, so a core-package resource is refused whether it is
        // a file, a folder or any other resource.
        if (CoderResourceUtil.isIntegrateCorePackageResource(resource)) {
            return RefactoringStatus.createFatalErrorStatus("Integrate Core Package is read only");
        }

        if (resource instanceof IFile) {
            // A single file lands directly in the destination, so the destination's own path is
            // its target directory; the per-file check appends the file name.
            return checkConditions((IFile) resource, destination.getFullPath(), pm, context);
        } else if (resource instanceof IFolder) {
            return checkConditions((IFolder) resource, pm, context);
        } else {
            return RefactoringStatus.create(Status.OK_STATUS);
        }
    }

    private RefactoringStatus checkConditions(IFolder folder, IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        // Integrate packages and the top-level 'code', 'conf' and 'web' folders are refused
        // outright. Only code package folders get the per-file walk, and any other folder passes
        // unchecked.
        if (CoderResourceUtil.isIntegratePackage(folder)) {
            return RefactoringStatus.createFatalErrorStatus("Cannot copy an Integrate Package");
        }

        if (CoderResourceUtil.isCodeFolder(folder) || CoderResourceUtil.isConfFolder(folder) || CoderResourceUtil.isWebFolder(folder)) {
            return RefactoringStatus.createFatalErrorStatus(String.format("Cannot copy '%s' folder", folder.getName()));
        } else if (CoderResourceUtil.isCodePackageFolder(folder)) {
            final RefactoringStatus status = new RefactoringStatus();

            // Only allow Code Package Folders to be copied inside 'code' folder
            if (CoderResourceUtil.isCodePackageFolder(destination) || CoderResourceUtil.isCodeFolder(destination)) {
                try {
                    // Paths are taken relative to the copied folder's parent so the folder's own
                    // name is kept under the destination. Example: copying /p/code/a into
                    // /p/code/c, a file in /p/code/a/b has relative parent a/b and target
                    // directory /p/code/c/a/b.
                    IPath basePath = folder.getParent().getFullPath();
                    IPath baseDestPath = destination.getFullPath();

                    // Inside the lambda, resource is the visited member and not the field. Every
                    // file result is merged, so one fatal conflict makes the whole copy fatal, yet
                    // the walk goes on and gathers every conflict.
                    folder.accept((resource) -> {
                        if (resource instanceof IFile) {
                            IPath parentPath = resource.getParent().getFullPath();
                            IPath destPath = baseDestPath.append(parentPath.makeRelativeTo(basePath));

                            RefactoringStatus childStatus = checkConditions((IFile) resource, destPath, pm, context);
                            status.merge(childStatus);
                        }

                        // Returning true for containers makes the visitor descend into subfolders;
                        // a file has no members, so false just ends that branch.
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
                        "Code sources can only be copied inside the 'code' folder");
            }

            return status;
        } else {
            return RefactoringStatus.create(Status.OK_STATUS);
        }
    }

    /**
     * Called for a lone file and for each file of a copied package folder, with destPath as the
     * directory the file will land in. The code-file rule tests the overall destination field, not
     * destPath.
     */
    private RefactoringStatus checkConditions(IFile file, IPath destPath, IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        // Only allow Code File to be copied inside Code Package or 'code' folder
        if (CoderResourceUtil.isCodeFile(file)
                && !CoderResourceUtil.isCodePackageFolder(destination)
                && !CoderResourceUtil.isCodeFolder(destination)) {
            return RefactoringStatus.createFatalErrorStatus(String.format(
                    "'%s' files can only be copied inside the 'code' folder", file.getFileExtension()));
        }

        // The namespace, package name and instance name below are all derived from where the copy
        // will be, not from the file's current path.
        IPath destFilePath = destPath.append(file.getName());

        // Check for conflicting namespace
        String namespace = CoderResourceUtil.getNamespace(destFilePath);
        String packageName = CoderResourceUtil.getIntegratePackageName(destFilePath);
        Optional<IResource> match = CoderResourceUtil.findResource(namespace, file.getFileExtension(),
                CoderResourceUtil.getInstanceName(destFilePath), packageName);
        if (match.isPresent()) {
            // Same file is OK, but namespaces for files outside Integrate Package is not OK
            IResource matchingResource = match.get();
            // Both conditions must hold for the error. A match that is the file itself, or that
            // sits in the same Integrate package as the target, passes. Example: with the target
            // in package Y, a match found in package X is fatal.
            if (!matchingResource.equals(file) && !packageName.equals(CoderResourceUtil.getIntegratePackageName(matchingResource.getFullPath()))) {
                return RefactoringStatus.createFatalErrorStatus(String.format("Conflicting namespace '%s' in package '%s'",
                        namespace, packageName));
            }
        }
        
        // No reference search is done here, so a file copy yields only a fatal error or OK.
        return RefactoringStatus.create(Status.OK_STATUS);
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // This Participant doesn't implement a Change itself
        return null;
    }
}
