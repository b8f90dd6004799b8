package io.toro.coder.filesystem.resources.tests;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.api.FileSystemService;
import io.toro.coder.filesystem.resources.CoderFileSystem;
import io.toro.coder.filesystem.resources.CoderProjectManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.core.LocalInstanceStore;
import io.toro.coder.integrate.core.LocalServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The server folder that the stand-ins serve, and the host's services, for the tests.
 */
final class ServerFixture {

    static final File SERVER = new File(System.getProperty("coder.server.dir"));

    private ServerFixture() {}

    static IWorkspaceRoot root() {
        return ResourcesPlugin.getWorkspace().getRoot();
    }

    static CoderProjectManager manager() throws InterruptedException {
        ServiceTracker<CoderProjectManager, CoderProjectManager> tracker = new ServiceTracker<>(
                FrameworkUtil.getBundle(CoderProjectManager.class).getBundleContext(), CoderProjectManager.class, null);
        tracker.open();
        return tracker.waitForService(10000);
    }

    static LocalInstanceStore instances() {
        return (LocalInstanceStore) CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
    }

    static LocalServer server() {
        return (LocalServer) CoderServiceUtil.getBundleService(FileSystemService.class);
    }

    static CoderFileSystem fileSystem() throws CoreException {
        return (CoderFileSystem) EFS.getFileSystem("coder");
    }

    /**
     * Makes an instance on the server with the packages core and acme, and the extra files given as
     * pairs of path and text, and adds it to the store as the preferences of the larger program
     * do; the project manager creates its project.
     */
    static IProject newInstance(String name, String... files) throws Exception {
        manager();
        FileUtils.deleteDirectory(new File(SERVER, name));
        for (int i = 0; i < files.length; i += 2) {
            serverWrite(name + "/" + files[i], files[i + 1]);
        }
        serverWrite(name + "/core/conf/toro-integrate.properties", "port=1");
        serverWrite(name + "/acme/code/com/acme/Foo.groovy", "class Foo {}");
        serverWrite(name + "/acme/code/com/acme/Bar.groovy", "class Bar { com.acme.Foo foo }");
        serverWrite(name + "/acme/conf/acme.properties", "a=b");
        serverWrite(name + "/acme/resources/readme.txt", "readme");
        serverWrite(name + "/acme/lib/notes.txt", "notes");
        new File(SERVER, name + "/acme/web").mkdirs();
        instances().add(name);
        waitForJobs();
        return root().getProject(name);
    }

    /**
     * Changes a file on the server behind the plug-in's back: no event is pushed.
     */
    static void serverWrite(String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(SERVER, path), text, StandardCharsets.UTF_8);
    }

    static String serverRead(String path) throws IOException {
        return FileUtils.readFileToString(new File(SERVER, path), StandardCharsets.UTF_8);
    }

    static String read(IFile file) throws Exception {
        try (InputStream in = file.getContents()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits until the jobs that the last call scheduled are done.
     */
    static void waitForJobs() throws InterruptedException {
        Thread.sleep(200);
        while (!Job.getJobManager().isIdle()) {
            Thread.sleep(50);
        }
    }

    /**
     * Waits for the refresh that a server event schedules 1.5 s later.
     */
    static void waitForRefresh() throws InterruptedException {
        Thread.sleep(2000);
        waitForJobs();
    }
}
