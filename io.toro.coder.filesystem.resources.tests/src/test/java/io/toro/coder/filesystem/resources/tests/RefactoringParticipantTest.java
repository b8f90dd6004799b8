/*
 * Tests the plug-in's refactoring participants by building LTK resource descriptors for the
 * project "refactor" and comparing the messages of the status they return. Most helpers only check
 * conditions, so the workspace and the server stay unchanged; only the move test performs a
 * refactoring. Copy has no descriptor in this test, so copy() loads the copy participants through
 * ParticipantManager and runs their checks itself. The instance holds the core and acme packages
 * that newInstance writes, plus the two Invoice files set up for the namespace and reference
 * cases.
 */
package io.toro.coder.filesystem.resources.tests;

import static io.toro.coder.filesystem.resources.tests.ServerFixture.SERVER;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.newInstance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.RefactoringStatusEntry;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyArguments;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;
import org.eclipse.ltk.core.refactoring.participants.ParticipantManager;
import org.eclipse.ltk.core.refactoring.participants.ProcessorBasedRefactoring;
import org.eclipse.ltk.core.refactoring.participants.ReorgExecutionLog;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourcesDescriptor;
import org.eclipse.ltk.core.refactoring.resource.MoveResourcesDescriptor;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The four participants, run by LTK's resource refactorings as the IDE's refactoring dialogs run
 * them.
 */
class RefactoringParticipantTest {

    private static IProject project;

    @BeforeAll
    static void createInstance() throws Exception {
        // billing/code/com/acme/Invoice.groovy creates the package billing with the namespace
        // com.acme.Invoice; acme's com/other/Invoice.groovy refers to com.acme.Bar, which later
        // gives the reference messages about Bar.
        project = newInstance("refactor", "billing/code/com/acme/Invoice.groovy", "class Invoice {}",
                "acme/code/com/other/Invoice.groovy", "class Invoice { com.acme.Bar bar }");
        // Loads the server's files into the workspace once; without this, findMember returns null
        // for the paths the helpers look up.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    /**
     * Returns the descriptor unchecked, so a caller can either check it or perform it; the
     * destination must be a folder or the project, because it is cast to IContainer.
     */
    private static RefactoringDescriptor move(String path, String destination) {
        MoveResourcesDescriptor descriptor = new MoveResourcesDescriptor();
        descriptor.setResourcesToMove(new IResource[] {project.findMember(path)});
        descriptor.setDestination((IContainer) project.findMember(destination));
        return descriptor;
    }

    /**
     * The descriptor takes the full workspace path, "/refactor/..." here, while the new name is a
     * bare file or folder name.
     */
    private static RefactoringStatus rename(String path, String newName) throws CoreException {
        RenameResourceDescriptor descriptor = new RenameResourceDescriptor();
        descriptor.setResourcePath(project.findMember(path).getFullPath());
        descriptor.setNewName(newName);
        return check(descriptor);
    }

    private static RefactoringStatus delete(String path) throws CoreException {
        DeleteResourcesDescriptor descriptor = new DeleteResourcesDescriptor();
        descriptor.setResources(new IResource[] {project.findMember(path)});
        return check(descriptor);
    }

    /**
     * checkAllConditions runs both the initial and the final checks, participants included,
     * without performing any change.
     */
    private static RefactoringStatus check(RefactoringDescriptor descriptor) throws CoreException {
        RefactoringStatus status = new RefactoringStatus();
        return descriptor.createRefactoring(status).checkAllConditions(new NullProgressMonitor());
    }

    /**
     * Loads the copy participants through LTK, as a copy refactoring does, and checks them.
     */
    private static RefactoringStatus copy(String path, String destination) throws CoreException {
        // This one status collects both the problems from loading participants and each
        // participant's result.
        RefactoringStatus status = new RefactoringStatus();
        // The participants read only the element and the arguments; any resource processor will do
        ProcessorBasedRefactoring refactoring = (ProcessorBasedRefactoring) move(path, destination).createRefactoring(status);
        // Passing no natures and fresh shared participants loads the copy participants whose
        // enablement matches the element and its destination.
        CopyParticipant[] participants = ParticipantManager.loadCopyParticipants(status, refactoring.getProcessor(),
                project.findMember(path), new CopyArguments(project.findMember(destination), new ReorgExecutionLog()),
                new String[0], new SharableParticipants());
        for (CopyParticipant participant : participants) {
            // Merging keeps every entry and raises the status to the highest severity seen.
            status.merge(participant.checkConditions(new NullProgressMonitor(), new CheckConditionsContext()));
        }
        return status;
    }

    private static List<String> messages(RefactoringStatus status) {
        // The messages keep the order of the status entries, so the list comparisons below also
        // test that order.
        return Arrays.stream(status.getEntries()).map(RefactoringStatusEntry::getMessage).collect(Collectors.toList());
    }

    @Test
    void moveRefactoringChecksAndMovesOnTheServer() throws Exception {
        // With ALL_CONDITIONS, the operation checks every condition and then performs the move, as
        // a dialog would after the user confirms.
        PerformRefactoringOperation operation = new PerformRefactoringOperation(
                move("acme/resources/readme.txt", "acme/conf").createRefactoring(new RefactoringStatus()),
                CheckConditionsOperation.ALL_CONDITIONS);
        project.getWorkspace().run(operation, null);
        // The supplier prints the whole status only if the check fails.
        assertTrue(operation.getConditionStatus().isOK(), operation.getConditionStatus()::toString);
        // Looks in the server folder itself, so the test passes only if the move reached the
        // server and not just the workspace.
        assertTrue(new File(SERVER, "refactor/acme/conf/readme.txt").exists());
    }

    @Test
    void corePackageIsReadOnly() throws Exception {
        // A file and a folder of the core package are both refused with the same message, for
        // rename and for delete alike.
        assertEquals(List.of("Integrate Core Package is read only"), messages(rename("core/conf/toro-integrate.properties", "x.properties")));
        assertEquals(List.of("Integrate Core Package is read only"), messages(delete("core/conf")));
    }

    @Test
    void packagesAndTopFoldersAreRefused() throws Exception {
        // Each top folder of a package is refused by name: renaming "acme/web" gives "Cannot
        // rename 'web' folder".
        for (String folder : List.of("code", "conf", "web")) {
            assertEquals(List.of(String.format("Cannot rename '%s' folder", folder)), messages(rename("acme/" + folder, "x")));
        }
        assertEquals(List.of("Cannot delete 'code' folder"), messages(delete("acme/code")));
        assertEquals(List.of("Cannot move an Integrate Package"), messages(check(move("acme", "billing"))));
    }

    @Test
    void codeIsKeptInCode() throws Exception {
        // The message depends on what moves: a .groovy file names its extension, while the folder
        // com/other gives the general "Code sources" message.
        assertEquals(List.of("'groovy' files can only be moved inside the 'code' folder"), messages(check(move("acme/code/com/acme/Foo.groovy", "acme/conf"))));
        assertEquals(List.of("Code sources can only be moved inside the 'code' folder"), messages(check(move("acme/code/com/other", "acme/conf"))));
        assertEquals(List.of("'groovy' files can only be copied inside the 'code' folder"), messages(copy("acme/code/com/acme/Foo.groovy", "acme/resources")));
    }

    @Test
    void namespaceOfAnotherPackageIsFatalAndOfTheSamePackageIsNot() throws Exception {
        // Renaming Bar.groovy to Invoice.groovy inside com/acme gives the namespace
        // com.acme.Invoice, which billing already holds, so the status is fatal. contains is used
        // because the same status may also hold the warning for the reference to Bar.
        RefactoringStatus renamed = rename("acme/code/com/acme/Bar.groovy", "Invoice.groovy");
        assertTrue(renamed.hasFatalError());
        assertTrue(messages(renamed).contains("Conflicting namespace 'com.acme.Invoice' in package 'billing'"));
        assertEquals(List.of("Conflicting namespace 'com.acme.Invoice' in package 'acme'"), messages(copy("acme/code/com/other/Invoice.groovy", "acme/code/com/acme")));
        // Copying Foo.groovy into the folder it already sits in keeps its namespace inside acme,
        // and raises no error-level entry.
        assertFalse(copy("acme/code/com/acme/Foo.groovy", "acme/code/com/acme").hasError());
    }

    @Test
    void referencesAreWarnings() throws Exception {
        // Bar.groovy refers to com.acme.Foo, so renaming Foo gives one warning naming Bar's path;
        // WARNING severity means the rename is not blocked.
        RefactoringStatus status = rename("acme/code/com/acme/Foo.groovy", "Renamed.groovy");
        assertEquals(RefactoringStatus.WARNING, status.getSeverity());
        assertEquals(List.of("References of 'Foo.groovy' found in 'acme/code/com/acme/Bar.groovy'"), messages(status));
    }

    @Test
    void deleteOfAFolderDropsTheReferencesInsideIt() throws Exception {
        // Deleting com/acme removes both Foo and Bar, so Bar's reference to Foo goes with them.
        // Only com/other/Invoice's reference to Bar is left.
        assertEquals(List.of("References of 'Bar.groovy' found in 'acme/code/com/other/Invoice.groovy'"), messages(delete("acme/code/com/acme")));
    }
}
