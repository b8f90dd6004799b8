package io.toro.coder.filesystem.resources.tests;

import static io.toro.coder.filesystem.resources.tests.ServerFixture.newInstance;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.read;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.server;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.waitForRefresh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.filesystem.resources.FileSystemResourcesConstants;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.event.FileEvent;
import io.toro.integrate.core.event.PackageEvent;
import io.toro.integrate.core.ipackage.Package;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Server events, pushed by the server stand-in to the plug-in's CoderEventHandler service.
 */
class FileEventHandlerTest {

    /**
     * The OSGi event delivery thread fills this list while the test thread reads it, so a
     * copy-on-write list lets both touch it without locking.
     */
    private static final List<Event> EVENTS = new CopyOnWriteArrayList<>();

    private static IProject project;

    @BeforeAll
    static void createInstance() throws Exception {
        project = newInstance("events");
        BundleContext context = FrameworkUtil.getBundle(FileEventHandlerTest.class).getBundleContext();
        Hashtable<String, Object> topic = new Hashtable<>();
        // The topic property limits the registered handler to events posted on the plug-in's
        // file-system topic.
        topic.put(EventConstants.EVENT_TOPIC, FileSystemResourcesConstants.TOPIC_FILESYSTEM);
        context.registerService(EventHandler.class, EVENTS::add, topic);
    }

    @Test
    void addedFileAppearsInTheWorkspaceAndIsReposted() throws Exception {
        // Brings the workspace in step with the server folder first, so the assertions after
        // waitForRefresh see only what the pushed event caused.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        server().write("/events/acme/code/com/acme/Added.groovy", "class Added {}");
        waitForRefresh();
        assertTrue(project.getFile("acme/code/com/acme/Added.groovy").exists());
        // Takes the newest reposted event as the one for Added.groovy, so no other event may be
        // posted between the write and this read; its "data" property carries the instance and the
        // server's event.
        CoderIntegrateEvent<?> data = (CoderIntegrateEvent<?>) EVENTS.get(EVENTS.size() - 1).getProperty("data");
        assertEquals("events", data.getInstance().getName());
        // The reposted path is relative to the instance: "/events/acme/..." on the server becomes
        // "acme/...".
        assertEquals("acme/code/com/acme/Added.groovy", ((FileEvent) data.getEvent()).files().get(0).path());
    }

    @Test
    void modifiedFileIsReadAgainAndDeletedFileLeavesTheWorkspace() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        // Foo.groovy still holds the text newInstance wrote, so the later read can only pass if
        // the modified event made the workspace read the file again.
        assertEquals("class Foo {}", read(project.getFile("acme/code/com/acme/Foo.groovy")));
        server().write("/events/acme/code/com/acme/Foo.groovy", "class Foo { int changed }");
        server().delete("/events/acme/code/com/acme/Bar.groovy");
        waitForRefresh();
        assertEquals("class Foo { int changed }", read(project.getFile("acme/code/com/acme/Foo.groovy")));
        assertFalse(project.getFile("acme/code/com/acme/Bar.groovy").exists());
    }

    @Test
    void packageAddedAndDeletedRefreshTheProject() throws Exception {
        server().addPackage("events", "billing");
        waitForRefresh();
        assertTrue(project.getFolder("billing/code").exists());
        server().deletePackage("events", "billing");
        waitForRefresh();
        assertFalse(project.getFolder("billing").exists());
    }

    @Test
    void onlyFileEventsAndPackagesAddedOrDeletedAreSupported() {
        BundleContext context = FrameworkUtil.getBundle(FileEventHandlerTest.class).getBundleContext();
        CoderEventHandler handler = context.getService(context.getServiceReference(CoderEventHandler.class));
        // Any file event action is accepted, even MODIFIED with no files, while package events are
        // accepted only for some kinds: DELETED is, STARTED is not.
        assertTrue(handler.support(new FileEvent(FileEvent.Action.MODIFIED, List.of())));
        assertTrue(handler.support(new PackageEvent(Package.Event.DELETED)));
        assertFalse(handler.support(new PackageEvent(Package.Event.STARTED)));
    }
}
