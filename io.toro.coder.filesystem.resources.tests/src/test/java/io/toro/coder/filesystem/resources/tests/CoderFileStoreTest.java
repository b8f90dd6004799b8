/*
 * Tests the coder EFS scheme both through EFS.getStore and through the resources of one workspace
 * project named "store", and checks results against the files ServerFixture keeps under SERVER.
 * The project is created once before all tests and shared, so each test begins with a deep
 * refresh, and tests that change a seeded file put it back. The paths used come from the layout
 * newInstance seeds: a writable acme package with code, conf, resources and lib folders, and a
 * read-only core package. The tests cover listing, reads and caching, writes, folder creation,
 * deletes, moves within and out of the scheme, copies and toLocalFile.
 */
package io.toro.coder.filesystem.resources.tests;

import static io.toro.coder.filesystem.resources.tests.ServerFixture.SERVER;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.newInstance;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.read;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.serverRead;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.serverWrite;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The EFS file system of scheme coder, through the workspace as the IDE uses it.
 */
class CoderFileStoreTest {

    /**
     * Shared by every test, and JUnit's test order is not fixed, so no test may rely on another's
     * leftovers.
     */
    private static IProject project;

    @BeforeAll
    static void createInstance() throws Exception {
        project = newInstance("store");
    }

    private static IFileStore store(String path) throws CoreException {
        // In the URI, the authority is the instance name and the path is the server path inside
        // that instance.
        return EFS.getStore(URI.create("coder://store/" + path));
    }

    @Test
    void getStoreResolvesUrisUnderTheInstanceRoot() throws Exception {
        IFileSystem fileSystem = EFS.getFileSystem("coder");
        IFileStore code = fileSystem.getStore(URI.create("coder://store/acme/code"));
        assertTrue(code.fetchInfo().exists() && code.fetchInfo().isDirectory());
        assertArrayEquals(new String[] {"com"}, code.childNames(EFS.NONE, null));
        // An unknown instance yields a store that reports no file, not an exception.
        assertFalse(fileSystem.getStore(URI.create("coder://nobody/acme")).fetchInfo().exists());
    }

    @Test
    void browsingListsTheServerWithLocalProjectFiles() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        List<String> names = Arrays.stream(project.members()).map(IResource::getName).collect(Collectors.toList());
        // .project is listed beside the server's packages, but 393 shows it is kept in the
        // workspace folder on local disk.
        assertTrue(names.containsAll(List.of("acme", "core", ".project")), names::toString);
        assertTrue(new File(project.getWorkspace().getRoot().getLocation().toFile(), "store/.project").isFile());
        assertTrue(project.getFolder("acme/code/com/acme").getFile("Bar.groovy").exists());
        // The core package shows as read-only through the workspace's resource attributes.
        assertTrue(project.getFolder("core").getResourceAttributes().isReadOnly());
    }

    @Test
    void openReadsTheServerAndCachesOnlyCodeAndConf() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        // These files lie outside code and conf, so every read of them goes to the server.
        List<String> uncached = List.of("acme/resources/readme.txt", "acme/lib/notes.txt", "core/conf/toro-integrate.properties");
        assertEquals("class Foo {}", read(project.getFile("acme/code/com/acme/Foo.groovy")));
        for (String path : uncached) {
            read(project.getFile(path));
            // The server copy changes after each file has been read once.
            serverWrite("store/" + path, "changed");
        }
        // Foo.groovy is changed on the server after its first read, yet the next read returns the
        // old text, which shows code content is cached.
        serverWrite("store/acme/code/com/acme/Foo.groovy", "changed");
        assertEquals("class Foo {}", read(project.getFile("acme/code/com/acme/Foo.groovy")));
        for (String path : uncached) {
            assertEquals("changed", read(project.getFile(path)), path);
        }
        // Restores Foo.groovy, because other tests read it.
        serverWrite("store/acme/code/com/acme/Foo.groovy", "class Foo {}");
    }

    @Test
    void openOfAFileGoneOnTheServerMarksItsStoreDeleted() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        serverWrite("store/acme/conf/gone.properties", "x=1");
        // The refresh makes the workspace know the file before it is removed on the server behind
        // its back.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        Files.delete(new File(SERVER, "store/acme/conf/gone.properties").toPath());
        IFileStore gone = store("acme/conf/gone.properties");
        CoreException error = assertThrows(CoreException.class, () -> gone.openInputStream(EFS.NONE, null));
        // Opening a file gone on the server fails with ERROR_NOT_EXISTS, and 424 shows the store
        // then reports it missing without a refresh.
        assertEquals(EFS.ERROR_NOT_EXISTS, error.getStatus().getCode());
        assertFalse(gone.fetchInfo().exists());
    }

    @Test
    void saveAndCreateWriteTheServer() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.getFile("acme/conf/acme.properties").setContents(text("a=c"), true, false, null);
        assertEquals("a=c", serverRead("store/acme/conf/acme.properties"));
        project.getFile("acme/code/com/acme/Created.groovy").create(text("class Created {}"), true, null);
        assertEquals("class Created {}", serverRead("store/acme/code/com/acme/Created.groovy"));
    }

    @Test
    void coreRefusesSaveDeleteAndMove() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        IFileStore properties = store("core/conf/toro-integrate.properties");
        // Writing, deleting and moving a core file each fail with ERROR_READ_ONLY, and 444 checks
        // the server file is untouched.
        assertEquals(EFS.ERROR_READ_ONLY, assertThrows(CoreException.class, () -> properties.openOutputStream(EFS.NONE, null)).getStatus().getCode());
        assertEquals(EFS.ERROR_READ_ONLY, assertThrows(CoreException.class, () -> properties.delete(EFS.NONE, null)).getStatus().getCode());
        assertEquals(EFS.ERROR_READ_ONLY, assertThrows(CoreException.class, () -> properties.move(store("acme/conf/moved.properties"), EFS.NONE, null))
                .getStatus().getCode());
        assertTrue(new File(SERVER, "store/core/conf/toro-integrate.properties").exists());
    }

    @Test
    void mkdirCreatesAFolderOnTheServer() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.getFolder("acme/code/com/util").create(true, true, null);
        assertTrue(new File(SERVER, "store/acme/code/com/util").isDirectory());
    }

    @Test
    void mkdirRefusesInstanceRootCoreAndInvalidCodePackages() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        // The cases are: a new folder at instance level, a folder inside core, and code packages
        // named "class" or containing a dot. Each must fail and leave nothing on the server.
        for (String path : List.of("newpackage", "core/code", "acme/code/com/class", "acme/code/com/a.b")) {
            IFolder folder = project.getFolder(path);
            assertThrows(CoreException.class, () -> folder.create(true, true, null), path);
            assertFalse(new File(SERVER, "store/" + path).exists(), path);
        }
    }

    @Test
    void deleteRemovesFromTheServerAndAcceptsAFileAlreadyGone() throws Exception {
        serverWrite("store/acme/conf/one.properties", "1");
        serverWrite("store/acme/conf/two.properties", "2");
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.getFile("acme/conf/one.properties").delete(true, null);
        assertFalse(new File(SERVER, "store/acme/conf/one.properties").exists());
        // two.properties is removed on the server after the refresh, yet deleting it through the
        // workspace still succeeds.
        Files.delete(new File(SERVER, "store/acme/conf/two.properties").toPath());
        IFile two = project.getFile("acme/conf/two.properties");
        two.delete(true, null);
        assertFalse(two.exists());
    }

    @Test
    void moveRenamesOnTheServer() throws Exception {
        serverWrite("store/acme/resources/old.txt", "moving");
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.getFile("acme/resources/old.txt").move(new Path("/store/acme/conf/new.txt"), true, null);
        assertFalse(new File(SERVER, "store/acme/resources/old.txt").exists());
        assertEquals("moving", serverRead("store/acme/conf/new.txt"));
        // After the move, the workspace's view of the target matches its store, so no refresh is
        // needed before reading.
        assertTrue(project.getFile("acme/conf/new.txt").isSynchronized(IResource.DEPTH_ZERO));
        assertEquals("moving", read(project.getFile("acme/conf/new.txt")));

        // into a project of another file system: a file and a folder go across, the sources go away
        IProject local = project.getWorkspace().getRoot().getProject("local");
        // A plain project with the default location lies in another file system, so the following
        // moves cross schemes.
        local.create(null);
        local.open(null);
        project.getFile("acme/conf/new.txt").move(new Path("/local/new.txt"), true, null);
        assertFalse(new File(SERVER, "store/acme/conf/new.txt").exists());
        assertEquals("moving", read(local.getFile("new.txt")));
        serverWrite("store/acme/resources/dir/in.txt", "in");
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.getFolder("acme/resources/dir").move(new Path("/local/dir"), true, null);
        assertFalse(new File(SERVER, "store/acme/resources/dir").exists());
        assertEquals("in", read(local.getFile("dir/in.txt")));
    }

    @Test
    void moveRefusesCodeOutsideCodeAndPackages() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        // A code file may not leave the code folder, and at 505 a package folder may not be moved
        // to the instance level under a new name; 506 and 507 show both sources still on the
        // server.
        assertThrows(CoreException.class, () -> store("acme/code/com/acme/Bar.groovy").move(store("acme/conf/Bar.groovy"), EFS.NONE, null));
        assertThrows(CoreException.class, () -> project.getFolder("acme").move(new Path("/store/other"), true, null));
        assertTrue(new File(SERVER, "store/acme/code/com/acme/Bar.groovy").exists());
        assertTrue(new File(SERVER, "store/acme").exists());
    }

    @Test
    void copyWritesTheCopyOnTheServer() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.getFile("acme/resources/readme.txt").copy(new Path("/store/acme/conf/readme.txt"), true, null);
        // The copy's server content must equal the source's.
        assertEquals(serverRead("store/acme/resources/readme.txt"), serverRead("store/acme/conf/readme.txt"));
    }

    @Test
    void toLocalFileMapsFoldersIntoTheWorkspaceAndFilesToACopy() throws Exception {
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        // A folder maps to its matching path under the workspace location, while at 523 a file
        // comes back as a local copy whose text equals the server's.
        File folder = store("acme/code").toLocalFile(EFS.NONE, null);
        assertEquals(new File(project.getWorkspace().getRoot().getLocation().toFile(), "store/acme/code"), folder);
        assertTrue(folder.isDirectory());
        File file = store("acme/conf/acme.properties").toLocalFile(EFS.NONE, null);
        assertEquals(serverRead("store/acme/conf/acme.properties"), Files.readString(file.toPath()));
    }
}
