/*
 * Stand-in for the instance server and the larger program's client of it: the server is a folder
 * on this machine, with a folder for each instance, and in it the packages with their top folders
 * code, conf, lib, resources and web. A location "/<instance>/<path>" is that file or folder; the
 * package core is read only. write, delete, addPackage and deletePackage change the server as
 * another client would, and push the change to every CoderEventHandler service that supports it.
 */
package io.toro.coder.integrate.core;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.filesystem.api.CoderFile;
import io.toro.coder.filesystem.api.CoderFileSystemException;
import io.toro.coder.filesystem.api.CoderResource;
import io.toro.coder.filesystem.api.FileSystemService;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.integrate.core.event.FileEvent;
import io.toro.integrate.core.event.IntegrateEvent;
import io.toro.integrate.core.event.PackageEvent;
import io.toro.integrate.core.fs.FileInfo;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.search.code.ReferenceSearchResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class LocalServer implements FileSystemService, IntegrateInstanceManager {

    /** The server's code for a resource that does not exist */
    public static final int NOT_FOUND = 269;

    /** The server's code for a change refused on a read-only resource */
    public static final int READ_ONLY = 279;

    private static final int SERVER_ERROR = 500;

    private final File root;
    private final LocalInstanceStore store;
    private final BundleContext context;

    public LocalServer(File root, LocalInstanceStore store, BundleContext context) {
        this.root = root;
        this.store = store;
        this.context = context;
    }

    @Override
    public CoderDirectory getResources(String location, IProgressMonitor monitor) throws CoderFileSystemException {
        File folder = existing(location);
        if (!folder.isDirectory()) {
            throw new CoderFileSystemException("Not a folder: " + location, NOT_FOUND);
        }
        CoderDirectory directory = (CoderDirectory) toResource(folder, location);
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            directory.getChildren().add(toResource(child, location + "/" + child.getName()));
        }
        return directory;
    }

    @Override
    public CoderFile openFile(String location, IProgressMonitor monitor) throws CoderFileSystemException {
        File file = existing(location);
        try {
            CoderFile coderFile = (CoderFile) toResource(file, location);
            coderFile.setInputStream(new ByteArrayInputStream(FileUtils.readFileToByteArray(file)));
            return coderFile;
        } catch (IOException | ClassCastException e) {
            throw new CoderFileSystemException("Cannot read " + location + ": " + e.getMessage(), SERVER_ERROR);
        }
    }

    @Override
    public CoderDirectory createDirectory(String location, IProgressMonitor monitor) throws CoderFileSystemException {
        writable(location);
        File folder = file(location);
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new CoderFileSystemException("Cannot create " + location, SERVER_ERROR);
        }
        return (CoderDirectory) toResource(folder, location);
    }

    @Override
    public void deleteResource(CoderResource resource, IProgressMonitor monitor) throws CoderFileSystemException {
        writable(resource.getLocation());
        File file = existing(resource.getLocation());
        try {
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            throw new CoderFileSystemException("Cannot delete " + resource.getLocation() + ": " + e.getMessage(), SERVER_ERROR);
        }
    }

    @Override
    public CoderResource moveResource(CoderResource resource, String destination, IProgressMonitor monitor) throws CoderFileSystemException {
        writable(resource.getLocation());
        writable(destination);
        File source = existing(resource.getLocation());
        File target = file(destination);
        target.getParentFile().mkdirs();
        if (target.exists() || !source.renameTo(target)) {
            throw new CoderFileSystemException("Cannot move " + resource.getLocation() + " to " + destination, SERVER_ERROR);
        }
        return toResource(target, destination);
    }

    @Override
    public void saveFile(CoderFile file, IProgressMonitor monitor) throws CoderFileSystemException {
        writable(file.getLocation());
        File target = file(file.getLocation());
        try {
            FileUtils.writeByteArrayToFile(target, file.getOutputStream().toByteArray());
        } catch (IOException e) {
            throw new CoderFileSystemException("Cannot save " + file.getLocation() + ": " + e.getMessage(), SERVER_ERROR);
        }
        file.setLastModified(target.lastModified());
        file.setSize(target.length());
    }

    /**
     * The code search of the instance that the first segment of the path names.
     */
    @Override
    public Optional<ApiFactory> getApiFactoryFromPath(String path) {
        String instance = new org.eclipse.core.runtime.Path(path).segment(0);
        return store.getInstanceByName(instance).map(found -> () -> (namespace, types) -> CompletableFuture
                .supplyAsync(() -> searchReferences(found.getName(), namespace, types)));
    }

    /**
     * Every file of the instance whose text holds the namespace, but for the code files of that
     * namespace and types. An empty namespace, as a file outside code/ has, is held by none.
     */
    private ReferenceSearchResult searchReferences(String instance, String namespace, List<String> types) {
        File instanceFolder = new File(root, instance);
        if (namespace.isEmpty()) {
            return new ReferenceSearchResult(0, List.of());
        }
        List<ReferenceSearchResult.Match> matches = FileUtils.listFiles(instanceFolder, null, true).stream()
                .map(file -> instanceFolder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'))
                .sorted()
                .filter(location -> !isCodeFileOf(location, namespace, types))
                .filter(location -> read(new File(instanceFolder, location)).contains(namespace))
                .map(ReferenceSearchResult.Match::new)
                .collect(Collectors.toList());
        return new ReferenceSearchResult(matches.size(), matches);
    }

    private static boolean isCodeFileOf(String location, String namespace, List<String> types) {
        String[] segments = location.split("/", 3);
        return segments.length == 3 && segments[1].equals("code") && types.contains(FilenameUtils.getExtension(location))
                && FilenameUtils.removeExtension(segments[2]).replace('/', '.').equals(namespace);
    }

    private static String read(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Writes a file, made if missing, and pushes its FileEvent ADDED or MODIFIED.
     */
    public void write(String location, String text) throws IOException {
        File file = file(location);
        FileEvent.Action action = file.exists() ? FileEvent.Action.MODIFIED : FileEvent.Action.ADDED;
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        pushFileEvent(location, action, file.lastModified());
    }

    /**
     * Deletes a file and pushes its FileEvent DELETED.
     */
    public void delete(String location) throws IOException {
        FileUtils.forceDelete(existing(location));
        pushFileEvent(location, FileEvent.Action.DELETED, System.currentTimeMillis());
    }

    /**
     * Makes a package with its top folders and pushes its PackageEvent ADDED.
     */
    public void addPackage(String instance, String name) {
        for (String folder : List.of("code", "conf", "lib", "resources", "web")) {
            new File(root, instance + "/" + name + "/" + folder).mkdirs();
        }
        push(instance, new PackageEvent(Package.Event.ADDED));
    }

    /**
     * Deletes a package and pushes its PackageEvent DELETED.
     */
    public void deletePackage(String instance, String name) throws IOException {
        FileUtils.forceDelete(existing("/" + instance + "/" + name));
        push(instance, new PackageEvent(Package.Event.DELETED));
    }

    private void pushFileEvent(String location, FileEvent.Action action, long lastModified) {
        org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(location);
        FileInfo info = new FileInfo(path.removeFirstSegments(1).toString(), lastModified);
        push(path.segment(0), new FileEvent(action, List.of(info)));
    }

    private void push(String instanceName, IntegrateEvent event) {
        store.getInstanceByName(instanceName).ifPresent(instance -> {
            try {
                for (ServiceReference<CoderEventHandler> reference : context.getServiceReferences(CoderEventHandler.class, null)) {
                    CoderEventHandler handler = context.getService(reference);
                    if (handler != null && handler.support(event)) {
                        handler.handle(instance, event);
                    }
                }
            } catch (InvalidSyntaxException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private CoderResource toResource(File file, String location) {
        CoderResource resource = file.isDirectory() ? new CoderDirectory(file.getName(), location)
                : new CoderFile(file.getName(), FilenameUtils.getExtension(file.getName()), location,
                        FilenameUtils.getBaseName(file.getName()));
        resource.setLastModified(file.lastModified());
        resource.setSize(file.isDirectory() ? 0 : file.length());
        resource.setReadOnly(isReadOnly(location));
        return resource;
    }

    private static boolean isReadOnly(String location) {
        org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(location);
        return path.segmentCount() > 1 && path.segment(1).equals("core");
    }

    private static void writable(String location) throws CoderFileSystemException {
        if (isReadOnly(location)) {
            throw new CoderFileSystemException("Read only: " + location, READ_ONLY);
        }
    }

    private File file(String location) {
        return new File(root, location);
    }

    private File existing(String location) throws CoderFileSystemException {
        File file = file(location);
        if (!file.exists()) {
            throw new CoderFileSystemException("No such resource: " + location, NOT_FOUND);
        }
        return file;
    }
}
