/*
 * Tests the CoderProjectManager service and its reactions to the instance store, through
 * ServerFixture's accessors for the manager, instances, file system and workspace root. Each test
 * uses its own instance name, so no projects are shared between tests. Manager calls and
 * instance-store changes take effect in jobs, so tests call waitForJobs before asserting.
 */
package io.toro.coder.filesystem.resources.tests;

import static io.toro.coder.filesystem.resources.tests.ServerFixture.SERVER;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.fileSystem;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.instances;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.manager;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.newInstance;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.root;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.serverWrite;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.waitForJobs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.filesystem.resources.CoderFileStore;
import io.toro.coder.filesystem.resources.FileSystemResourcesConstants;
import io.toro.coder.integrate.api.IntegrateInstance;

import java.io.File;
import java.net.URI;
import java.util.Arrays;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * The project manager service and what it does on the instance store's changes.
 */
class CoderProjectManagerTest {

    @Test
    void bundleStartSetsLightweightRefreshAndStartsIntegrateCore() throws Exception {
        // Getting the manager starts its bundle, and the start is expected to turn on lightweight
        // auto-refresh and activate the integrate core bundle.
        manager();
        assertTrue(InstanceScope.INSTANCE.getNode(ResourcesPlugin.PI_RESOURCES).getBoolean(ResourcesPlugin.PREF_LIGHTWEIGHT_AUTO_REFRESH, false));
        assertEquals(Bundle.ACTIVE, Platform.getBundle("io.toro.coder.integrate.core").getState());
        assertEquals(Bundle.ACTIVE, Platform.getBundle(FileSystemResourcesConstants.ID_PLUGIN).getState());
    }

    @Test
    void createMakesAnOpenProjectWithTheCreationParticipants() throws Exception {
        IProject project = newInstance("created");
        assertTrue(project.isOpen());
        assertEquals(URI.create("coder://created"), project.getLocationURI());
        // The nature, the first builder and the recorded name all come from
        // RecordingCreationParticipant, which shows creation participants run on create.
        assertTrue(Arrays.asList(project.getDescription().getNatureIds()).contains(RecordingCreationParticipant.NATURE));
        assertEquals(RecordingCreationParticipant.BUILDER, project.getDescription().getBuildSpec()[0].getBuilderName());
        assertTrue(RecordingCreationParticipant.CREATED.contains("created"));
    }

    @Test
    void removeDeletesTheProjectAndItsLocalFolderButNotTheServer() throws Exception {
        IProject project = newInstance("removed");
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        manager().removeCoderProject("removed");
        waitForJobs();
        assertFalse(project.exists());
        assertFalse(new File(root().getLocation().toFile(), "removed").exists());
        // Removing the project deletes its workspace folder but leaves the server files in place.
        assertTrue(new File(SERVER, "removed/acme/conf/acme.properties").exists());
        // A server file added while the project is gone must appear once the project is created
        // again.
        serverWrite("removed/acme/conf/later.properties", "b=c");
        manager().createCoderProject("removed");
        waitForJobs();
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        assertTrue(project.getFile("acme/conf/later.properties").exists());
    }

    @Test
    void updateReopensAClosedProject() throws Exception {
        IProject project = newInstance("updated");
        // A project closed outside the manager is expected to be reopened by update.
        project.close(null);
        manager().update();
        waitForJobs();
        assertTrue(project.isOpen());
    }

    @Test
    void initializeRemovesProjectsWithoutInstanceAndCreatesMissingOnes() throws Exception {
        // "ghost" is a project with no instance behind it; initialize must delete it.
        IProject ghost = root().getProject("ghost");
        ghost.create(null);
        IProject project = newInstance("initialized");
        // The project is deleted without deleting content, forced, so initialize must recreate it
        // from the instance.
        project.delete(false, true, null);
        manager().initialize();
        waitForJobs();
        assertFalse(ghost.exists());
        assertTrue(project.exists() && project.isOpen());
    }

    @Test
    void disconnectClosesAndDropsTheRootStoreAndConnectReopens() throws Exception {
        IProject project = newInstance("connection");
        // The manager keeps one root store per instance; after disconnect it reports nothing, and
        // 630 shows a different store is handed out afterwards.
        CoderFileStore rootStore = fileSystem().getProjectStore("connection");
        instances().disconnect("connection");
        waitForJobs();
        assertFalse(project.isOpen());
        assertFalse(rootStore.fetchInfo().exists());
        assertNotSame(rootStore, fileSystem().getProjectStore("connection"));
        instances().connect("connection");
        waitForJobs();
        assertTrue(project.isOpen());
        // After connect, the instance's files are reachable again through a fresh URI lookup.
        assertTrue(EFS.getStore(URI.create("coder://connection/acme")).fetchInfo().exists());
    }

    @Test
    void logoutClosesAndDropsTheRootStoreAndLoginReopens() throws Exception {
        IProject project = newInstance("user");
        CoderFileStore rootStore = fileSystem().getProjectStore("user");
        instances().logout("user");
        waitForJobs();
        assertFalse(project.isOpen());
        assertFalse(rootStore.fetchInfo().exists());
        instances().login("user");
        waitForJobs();
        assertTrue(project.isOpen());
    }

    @Test
    void removingTheInstanceRemovesItsProjectAndRootStore() throws Exception {
        IProject project = newInstance("forgotten");
        instances().remove("forgotten");
        waitForJobs();
        assertFalse(project.exists());
        // Removing the instance also drops its root store, so the lookup returns null.
        assertNull(fileSystem().getProjectStore("forgotten"));
    }

    @Test
    void projectsAdaptToTheirInstance() throws Exception {
        IProject project = newInstance("adapted");
        assertEquals("adapted", Adapters.adapt(project, IntegrateInstance.class).getName());
        // A handle to a project with no instance adapts to null, not an error.
        assertNull(Adapters.adapt(root().getProject("unknown"), IntegrateInstance.class));
    }
}
