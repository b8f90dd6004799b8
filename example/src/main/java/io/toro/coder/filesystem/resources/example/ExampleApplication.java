/*
 * Runs the headless host from a script on standard input, one command a line. start first
 * registers an OSGi event handler that collects file-system events into a shared list, then waits
 * up to ten seconds for the project manager service, then echoes each line and passes its first
 * three words to run. run dispatches the command to workspace, EFS, expression, adapter or LTK
 * refactoring calls, or to the file system service and instance store, and then blocks until the
 * job manager is idle. An error in one command is printed and the loop goes on, and the workspace
 * is saved once input ends.
 */
package io.toro.coder.filesystem.resources.example;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.api.FileSystemService;
import io.toro.coder.filesystem.resources.CoderProjectManager;
import io.toro.coder.filesystem.resources.FileSystemResourcesConstants;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.integrate.core.LocalInstanceStore;
import io.toro.coder.integrate.core.LocalServer;
import io.toro.integrate.core.event.FileEvent;
import io.toro.integrate.core.fs.FileInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.RefactoringStatusEntry;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyArguments;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;
import org.eclipse.ltk.core.refactoring.participants.ParticipantManager;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;
import org.eclipse.ltk.core.refactoring.participants.ReorgExecutionLog;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourcesDescriptor;
import org.eclipse.ltk.core.refactoring.resource.MoveResourcesDescriptor;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Does the IDE user's part in the headless host: reads commands, one a line, from standard input
 * and prints what each gives, through the workspace, EFS, expressions and LTK APIs that the IDE's
 * views call. The README lists the commands.
 */
public class ExampleApplication implements IApplication {

    /**
     * Fetched once, when the application object is built; every path argument is resolved against
     * it, so paths start with the project name.
     */
    private final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

    /**
     * Written by the OSGi event thread through the handler registered in start and read and
     * emptied by the "events" command on the input thread; the copy-on-write list lets forEach run
     * while new events keep arriving, without a ConcurrentModificationException.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();

    @Override
    public Object start(IApplicationContext context) throws Exception {
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        // The EVENT_TOPIC service property limits the handler to events posted on
        // TOPIC_FILESYSTEM; other topics never reach the list.
        Hashtable<String, Object> topic = new Hashtable<>();
        topic.put(EventConstants.EVENT_TOPIC, FileSystemResourcesConstants.TOPIC_FILESYSTEM);
        // The method reference events::add is the whole handler, so every matching event is kept
        // until the next "events" command.
        bundleContext.registerService(EventHandler.class, events::add, topic);
        ServiceTracker<CoderProjectManager, CoderProjectManager> managers = new ServiceTracker<>(bundleContext, CoderProjectManager.class, null);
        managers.open();
        // ServiceTracker.waitForService blocks for up to 10000 ms and returns null if no
        // CoderProjectManager is registered by then.
        CoderProjectManager manager = managers.waitForService(10000);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Blank lines and lines starting with # are neither echoed nor run, so scripts can
            // hold notes.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps spaces inside the last word: "write p/a.txt hello world" gives
            // command "write", path "p/a.txt" and text "hello world".
            String[] words = line.trim().split(" ", 3);
            try {
                // A missing word becomes an empty string; in the text, the two characters
                // backslash and n become a real newline, so one script line can write several
                // lines of content.
                run(manager, words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2].replace("\\n", "\n") : "");
            } catch (CoreException e) {
                // A CoreException's status is flattened by message into its own text, its cause
                // and its children; other exceptions print only their own message.
                System.out.println("error: " + message(e.getStatus()));
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        // This is a full save (true), done once, after standard input reaches end of file.
        ResourcesPlugin.getWorkspace().save(true, null);
        return EXIT_OK;
    }

    /**
     * path is usually a workspace path; text is file content, a destination container path, a new
     * name or a property name, depending on the command. The store and server are looked up on
     * every call and cast to their local classes, so another registered implementation fails with
     * ClassCastException, which start prints as an error.
     */
    private void run(CoderProjectManager manager, String command, String path, String text) throws Exception {
        LocalInstanceStore instances = (LocalInstanceStore) CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
        LocalServer server = (LocalServer) CoderServiceUtil.getBundleService(FileSystemService.class);
        switch (command) {
            case "init" -> manager.initialize();
            case "update" -> manager.update();
            case "create" -> manager.createCoderProject(path);
            case "remove" -> manager.removeCoderProject(path);
            case "ls" -> list(path);
            // existing requires the resource to be found, and the cast to IFile makes "cat" of a
            // folder end in a printed error; the bytes are decoded as UTF-8.
            case "cat" -> System.out.println(new String(((IFile) existing(path)).getContents().readAllBytes(), StandardCharsets.UTF_8));
            // getFile returns a handle whether or not the file exists, so write either creates or
            // replaces the file.
            case "write" -> write(root.getFile(new Path(path)), text);
            // Force and local are both true; the parent folder must already exist.
            case "mkdir" -> root.getFolder(new Path(path)).create(true, true, null);
            // text is the destination path and must name an existing container.
            case "copy" -> copy(existing(path), (IContainer) existing(text));
            case "move" -> {
                // Move, rename and delete go through the same LTK descriptors the IDE's
                // refactoring wizards use, so registered participants run and conditions are
                // checked.
                MoveResourcesDescriptor descriptor = descriptor(MoveResourcesDescriptor.ID);
                descriptor.setResourcesToMove(new IResource[] {existing(path)});
                descriptor.setDestination((IContainer) existing(text));
                perform(descriptor);
            }
            case "rename" -> {
                RenameResourceDescriptor descriptor = descriptor(RenameResourceDescriptor.ID);
                // The new name in text is a single name, not a path; the resource keeps its
                // parent.
                descriptor.setResourcePath(existing(path).getFullPath());
                descriptor.setNewName(text);
                perform(descriptor);
            }
            case "delete" -> {
                DeleteResourcesDescriptor descriptor = descriptor(DeleteResourcesDescriptor.ID);
                descriptor.setResources(new IResource[] {existing(path)});
                perform(descriptor);
            }
            // text is the property name in the plugin's namespace, with no arguments and forced
            // plugin activation; this prints the EvaluationResult. existingOrProject lets a closed
            // project or the root be tested.
            case "test" -> System.out.println(new TestExpression(FileSystemResourcesConstants.ID_PLUGIN, text, null, null, true)
                    .evaluate(new EvaluationContext(null, existingOrProject(path))));
            case "adapt" -> {
                // Here path is a project name; the handle need not exist, and the adapter returns
                // null when no instance matches.
                IntegrateInstance instance = Adapters.adapt(root.getProject(path), IntegrateInstance.class);
                System.out.println(instance == null ? "no instance" : instance.getName() + (instance.isConnected() ? " connected" : " disconnected"));
            }
            // The server, package and instance commands call the file system service or instance
            // store directly, bypassing the workspace, with path and text passed through
            // unchanged.
            case "server-write" -> server.write(path, text);
            case "server-delete" -> server.delete(path);
            case "package-add" -> server.addPackage(path, text);
            case "package-delete" -> server.deletePackage(path, text);
            case "instance-add" -> instances.add(path);
            case "instance-remove" -> instances.remove(path);
            case "connect" -> instances.connect(path);
            case "disconnect" -> instances.disconnect(path);
            case "logout" -> instances.logout(path);
            case "login" -> instances.login(path);
            case "events" -> {
                // This prints everything collected since the last "events" command, then empties
                // the list.
                events.forEach(event -> System.out.println(describe(event)));
                events.clear();
            }
            // A fixed pause for effects that the job manager does not track.
            case "wait" -> Thread.sleep(2000);
            default -> throw new IllegalArgumentException("unknown command " + command);
        }
        // Each command waits for the jobs that it started, as a user waits for the progress view
        Thread.sleep(200);
        // isIdle is true only when no job is running or waiting; polling every 50 ms has no
        // timeout, so a job that never finishes stalls the script.
        while (!Job.getJobManager().isIdle()) {
            Thread.sleep(50);
        }
    }

    /**
     * existingOrProject allows a project name or "/" here. The depth-one refresh makes the listing
     * reflect the current file store rather than the workspace's last view.
     */
    private void list(String path) throws CoreException {
        IResource resource = existingOrProject(path);
        resource.refreshLocal(IResource.DEPTH_ONE, null);
        for (IResource member : ((IContainer) resource).members()) {
            // getResourceAttributes may return null, so null counts as writable.
            boolean readOnly = member.getResourceAttributes() != null && member.getResourceAttributes().isReadOnly();
            // The kind is padded to seven characters, and a file's size is read from its EFS
            // store, not the workspace tree. For example, "file   Foo.groovy 12 bytes", "folder
            // core read-only" or "project p closed".
            System.out.println((member instanceof IFile ? "file   " : member instanceof IFolder ? "folder " : "project ") + member.getName()
                    + (member instanceof IFile ? " " + EFS.getStore(member.getLocationURI()).fetchInfo().getLength() + " bytes" : "")
                    + (member.getType() == IResource.PROJECT && !member.isAccessible() ? " closed" : "") + (readOnly ? " read-only" : ""));
        }
    }

    /**
     * The file is replaced when it exists and created otherwise; setContents forces the write
     * without keeping local history.
     */
    private static void write(IFile file, String text) throws CoreException {
        ByteArrayInputStream content = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            file.setContents(content, true, false, null);
        } else {
            file.create(content, true, null);
        }
    }

    /**
     * Loads the copy participants as a copy refactoring does, checks them and copies when none
     * is fatal.
     */
    private static void copy(IResource resource, IContainer destination) throws CoreException {
        // A single status collects both the problems from loading participants and each
        // participant's checks.
        RefactoringStatus status = new RefactoringStatus();
        CopyArguments arguments = new CopyArguments(destination, new ReorgExecutionLog());
        // Participants are selected by their enablement against the CopyProcessor, the resource
        // and the arguments; no affected natures are passed.
        CopyParticipant[] participants = ParticipantManager.loadCopyParticipants(status, new CopyProcessor(resource), resource,
                arguments, new String[0], new SharableParticipants());
        for (CopyParticipant participant : participants) {
            // Each check gets a null monitor and a fresh context; merging keeps the worst severity
            // seen.
            status.merge(participant.checkConditions(null, new CheckConditionsContext()));
        }
        print(status);
        if (!status.hasFatalError()) {
            // The copy keeps the resource's name inside the destination and is forced; it is not
            // done at all when any entry is fatal.
            resource.copy(destination.getFullPath().append(resource.getName()), true, null);
            System.out.println("copied");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends RefactoringDescriptor> T descriptor(String id) {
        // The cast is unchecked, so the caller's declared type must match the contribution id or
        // the assignment fails with ClassCastException.
        return (T) RefactoringCore.getRefactoringContribution(id).createDescriptor();
    }

    /**
     * Checks all conditions, prints every status entry and performs the change only when no entry
     * is fatal, as the IDE's refactoring dialogs do.
     */
    private static void perform(RefactoringDescriptor descriptor) throws CoreException {
        // This receives the problems reported while building the refactoring from the descriptor.
        RefactoringStatus status = new RefactoringStatus();
        // ALL_CONDITIONS checks initial and final conditions before the change is created, and the
        // operation performs the change only when those checks pass.
        PerformRefactoringOperation operation = new PerformRefactoringOperation(descriptor.createRefactoring(status),
                CheckConditionsOperation.ALL_CONDITIONS);
        // Running it as one workspace operation batches the resource changes into a single delta.
        ResourcesPlugin.getWorkspace().run(operation, null);
        status.merge(operation.getConditionStatus());
        print(status);
        if (!status.hasFatalError()) {
            // The validation status belongs to the performed change and may be null, which print
            // ignores.
            print(operation.getValidationStatus());
            System.out.println("done");
        }
    }

    private static void print(RefactoringStatus status) {
        // The operation's validation status can be absent, and nothing is printed in that case.
        if (status == null) {
            return;
        }
        for (RefactoringStatusEntry entry : status.getEntries()) {
            // Severity is tested from fatal down, so each entry is labelled once with its highest
            // matching level.
            String severity = entry.isFatalError() ? "fatal" : entry.isError() ? "error" : entry.isWarning() ? "warning" : "info";
            System.out.println(severity + ": " + entry.getMessage());
        }
    }

    /**
     * Recursive: the cause's message is appended after a colon unless it is null or equal to the
     * status message, and each child follows after "; ". A status "Copy failed" with cause "disk
     * full" and one child "busy" gives "Copy failed: disk full; busy".
     */
    private static String message(IStatus status) {
        String message = status.getMessage();
        if (status.getException() != null && status.getException().getMessage() != null && !message.equals(status.getException().getMessage())) {
            message += ": " + status.getException().getMessage();
        }
        for (IStatus child : status.getChildren()) {
            message += "; " + message(child);
        }
        return message;
    }

    /**
     * The "data" property is cast unchecked to a file event wrapper, and the line reads topic,
     * instance name, action and the comma-joined file paths.
     */
    private static String describe(Event event) {
        @SuppressWarnings("unchecked")
        CoderIntegrateEvent<FileEvent> data = (CoderIntegrateEvent<FileEvent>) event.getProperty("data");
        return event.getTopic() + " " + data.getInstance().getName() + " " + data.getEvent().action() + " "
                + data.getEvent().files().stream().map(FileInfo::path).collect(Collectors.joining(", "));
    }

    /**
     * findMember returns null both for a missing path and for members of a closed project, and
     * either case becomes an error naming the path.
     */
    private IResource existing(String path) {
        IResource resource = root.findMember(path);
        if (resource == null) {
            throw new IllegalArgumentException("no resource " + path);
        }
        return resource;
    }

    /**
     * Closed projects are not found by findMember, so a single segment names a project.
     */
    private IResource existingOrProject(String path) {
        Path resourcePath = new Path(path);
        // A path with zero segments that is the root, such as "/", gives the workspace root; a
        // single segment gives a project handle that may not exist; anything longer must exist.
        return resourcePath.segmentCount() == 1 ? root.getProject(resourcePath.segment(0)) : resourcePath.isRoot() ? root : existing(path);
    }

    @Override
    public void stop() {
        // the application ends at the end of its input
    }

    /**
     * The processor of the copy: a copy refactoring hands its participants a processor.
     */
    private static class CopyProcessor extends RefactoringProcessor {

        /**
         * The only element the processor reports to participants.
         */
        private final IResource resource;

        CopyProcessor(IResource resource) {
            this.resource = resource;
        }

        @Override
        public Object[] getElements() {
            return new Object[] {resource};
        }

        @Override
        public String getIdentifier() {
            // The identifier the processor reports to the participant framework.
            return "io.toro.coder.filesystem.resources.example.copy";
        }

        @Override
        public String getProcessorName() {
            return "Copy";
        }

        @Override
        public boolean isApplicable() {
            return true;
        }

        @Override
        public RefactoringStatus checkInitialConditions(IProgressMonitor monitor) {
            return new RefactoringStatus();
        }

        @Override
        public RefactoringStatus checkFinalConditions(IProgressMonitor monitor, CheckConditionsContext context) {
            return new RefactoringStatus();
        }

        @Override
        public Change createChange(IProgressMonitor monitor) {
            // No change is built: copy performs the copy itself, and this processor is only handed
            // to ParticipantManager.
            return null;
        }

        @Override
        public RefactoringParticipant[] loadParticipants(RefactoringStatus status, SharableParticipants shared) {
            // Participants are loaded by copy through ParticipantManager, so the processor loads
            // none itself.
            return new RefactoringParticipant[0];
        }
    }
}
