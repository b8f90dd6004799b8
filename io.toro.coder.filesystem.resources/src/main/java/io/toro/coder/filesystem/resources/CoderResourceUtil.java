/*
 * Static helpers that map between workspace paths, coder: URIs and dotted namespaces, and sort
 * workspace resources by where they sit in an instance/package/folder layout. Segment 0 of a full
 * path is the instance, which is the project. Segment 1 is the package, segment 2 is a top folder
 * such as code, conf, lib, resources or web, and anything below code is a namespace. Resource
 * tests first go through isCoderResource, which asks the IntegrateInstanceStore service whether
 * the project names a known instance; path tests only look at segments. The find methods look
 * members up in the Eclipse workspace root and return Optionals or lists.
 */
package io.toro.coder.filesystem.resources;

import com.google.common.net.UrlEscapers;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Holds only static members; the private constructor blocks instances.
 */
public abstract class CoderResourceUtil {

    /**
     * Looked up lazily by isCoderResource and cached in a static field; it stays null while the
     * service is unavailable, so the lookup is tried again on later calls.
     */
    private static IntegrateInstanceStore instanceStore;

    private CoderResourceUtil() {}


    public static URI fromPath(String path) {
        if(!path.startsWith("/")) path = "/" + path;
        return URI.create("coder:/" + UrlEscapers.urlFragmentEscaper().escape(path));
    }

    public static String getInstanceName(URI uri) {
        return uri.getAuthority();
    }

    public static String getInstanceName(IPath path) {
        // Returns the first segment, or an empty string for a path with no segments.
        return path.segmentCount()>0?path.segment(0):"";
    }

    public static String getInstanceName(String path) {
        return getInstanceName(new Path(path));
    }

    public static String getIntegratePackageName(URI uri) {
        if(!"coder".equals(uri.getScheme())) return "";
        IPath path = new Path(uri.getAuthority() + uri.getPath());
        return getIntegratePackageName(path);
    }

    public static String getIntegratePackageName(String path) {
        return getIntegratePackageName(new Path(path));
    }

    public static String getIntegratePackageName(IPath path) {
        // Returns segment 1, or an empty string when the path has fewer than two segments.
        return path.segmentCount()>1?path.segment(1):"";
    }

    public static String getNamespace(String filePath) {
        return getNamespace(new Path(filePath));
    }

    public static String getNamespace(IPath path) {
        // Drops the instance, package and code segments and the file extension, then turns slashes
        // into dots: /inst/pkg/code/a/b/Foo.groovy gives a.b.Foo. Paths outside a code folder give
        // an empty string.
        if(isCodeFolderPath(path)) {
            IPath relativePath = path.removeFirstSegments(3).removeFileExtension();
            return relativePath.toString().replace("/", ".");
        }
        return "";
    }

    public static String getNamespace(IResource resource) {
        return getNamespace(resource.getFullPath());
    }

    public static String getNameFromNamespace(String namespace) {
        // Takes the last dot-separated part: a.b.Foo gives Foo.
        String[] segments = namespace.split("\\.");
        if(segments.length>0) return segments[segments.length-1];
        return "";
    }

    public static String getNamespaceRoot(IPath path) {
        // Keeps only the first three segments: /inst/pkg/code/a/Foo has five, so the last two are
        // dropped, giving /inst/pkg/code. Non-code paths give null, not an empty string.
        if(isCodeFolderPath(path)) {
            return path.removeLastSegments(path.segmentCount()-3).toString();
        } else {
            return null;
        }
    }

    public static String namespaceToPath(String namespace) {
        return namespace.replace('.', '/');
    }

    public static String namespaceToPath(String namespace, String packageName, String integrateInstanceName) {
        // Builds a path with no leading slash and no extension: ("a.b.Foo", "pkg", "inst") gives
        // inst/pkg/code/a/b/Foo; findResource adds the extension afterwards.
        return new StringBuilder(integrateInstanceName).append("/").append(packageName).append("/").append("code").append("/").append(namespaceToPath(namespace)).toString();
    }


    public static boolean isCodeFolderPath(IPath path) {
        // Needs more than three segments, so it matches entries inside code but not the code
        // folder itself; isCodePath, which needs more than two, also matches the folder.
        if(path.segmentCount()>3) {
            if(path.segment(2).equals("code")) {
                return true;
            }
        }
        return false;
    }

    public static String getPathFromIntegratePackage(String path) {
        return getPathFromIntegratePackage(new Path(path)).toString();
    }

    public static IPath getPathFromIntegratePackage(IPath path) {
        if(path.segmentCount()<2) return new Path("");
        return path.removeFirstSegments(2);
    }

    public static boolean isCoderResource(IResource resource) {
        // A null resource, an unavailable instance store, or a project whose name is not a known
        // instance all give false.
        if(resource==null) return false;
        if(instanceStore==null) {
            instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
        }
        if(instanceStore==null) return false;
        IProject project = resource.getProject();
        if(project!=null && instanceStore.getInstanceByName(project.getName()).isPresent()) return true;
        return false;
    }

    public static boolean isIntegrateInstanceProject(IResource resource) {
        if(isCoderResource(resource)
                && resource.getType()==IResource.PROJECT
                && resource.getFullPath().segmentCount()==1) {
            return true;
        }
        return false;
    }

    public static boolean isIntegratePackage(IResource resource) {
        // Matches a folder directly under an instance project whose name is not in
        // CoderFileStore.LOCAL_RESOURCES.
        if(isCoderResource(resource)
                && resource.getType()==IResource.FOLDER
                && resource.getFullPath().segmentCount()==2
                && !CoderFileStore.LOCAL_RESOURCES.contains(resource.getName())) {
            return true;
        }
        return false;
    }

    public static boolean isPackageFolder(IResource resource) {
        // Matches any folder inside a package, at any depth, with three or more segments; the
        // package folder itself has two segments and is excluded.
        if(isCoderResource(resource)
                && resource.getType()==IResource.FOLDER
                && resource.getFullPath().segmentCount()>2) {
            return true;
        }
        return false;
    }

    public static boolean isIntegrateCorePackage(IResource resource) {
        if(isIntegratePackage(resource) && resource.getName().equals("core")) return true;
        return false;
    }

    public static boolean isIntegrateCorePackageFolder(IResource resource) {
        if(isPackageFolder(resource) && resource.getFullPath().segment(1).equals("core")) return true;
        return false;
    }

    public static boolean isIntegrateCorePackageResource(IResource resource) {
        // Unlike the two methods above, accepts any resource type in the core package, including
        // files and the core package folder itself.
        if(isCoderResource(resource)
                && resource.getFullPath().segmentCount()>1
                && resource.getFullPath().segment(1).equals("core")) return true;
        return false;
    }

    public static boolean isCodePackageFolder(IResource resource) {
        if(!isCoderResource(resource)) return false;
        if(resource.getType()==IResource.FOLDER
                && resource.getFullPath().segmentCount()>3
                && resource.getFullPath().segment(2).equals("code")) return true;
        return false;
    }

    public static boolean isCodePackageFolderPath(IPath path) {
        if(path.segmentCount()>3
                && path.segment(2).equals("code")) return true;
        return false;
    }

    public static boolean isGroovyPackageFolder(IResource resource) {
        // Applies the same test as isCodePackageFolder.
        if(!isCoderResource(resource)) return false;
        if(resource.getType()==IResource.FOLDER
                && resource.getFullPath().segmentCount()>3
                && resource.getFullPath().segment(2).equals("code")) return true;
        return false;
    }

    public static boolean isCodeFile(IResource resource) {
        if(isCoderResource(resource)
                && resource.getType()==IResource.FILE
                && resource.getFullPath().segmentCount()>3
                && resource.getFullPath().segment(2).equals("code")) return true;
        return false;
    }

    public static boolean isCodeSourceFile(IResource resource) {
        // Accepts only the groovy, gloop, flux and java extensions; a file with no extension
        // fails, because equals is called on the literals.
        if(isCoderResource(resource)
                && resource.getType()==IResource.FILE
                && resource.getFullPath().segmentCount()>3
                && resource.getFullPath().segment(2).equals("code")
                && ("groovy".equals(resource.getFileExtension()) || "gloop".equals(resource.getFileExtension()) || "flux".equals(resource.getFileExtension()) || "java".equals(resource.getFileExtension()))) return true;
        return false;
    }

    public static boolean isGroovyFile(IResource resource) {
        if(isCoderResource(resource)
                && resource.getType()==IResource.FILE
                && resource.getFileExtension()!=null
                && resource.getFileExtension().equals("groovy")
                && resource.getFullPath().segmentCount()>3
                && resource.getFullPath().segment(2).equals("code")) return true;
        return false;
    }

    public static boolean isIntegratePackageFile(IResource resource) {
        // Matches any file inside a package folder, at any depth, whatever its top folder.
        if(isCoderResource(resource)
                && resource.getType()==IResource.FILE
                && resource.getFullPath().segmentCount()>2) return true;
        return false;
    }


    public static boolean isCodeFolder(IResource resource) {
        // The parent must itself pass isIntegratePackage, so only a folder named code directly
        // under a package matches; isGroovyFolder applies the same test.
        if(isCoderResource(resource)
                && isIntegratePackage(resource.getParent())
                && resource.getName().equals("code")) return true;
        return false;
    }

    public static boolean isCodePath(IPath path) {
        if(path.segmentCount()>2
                && path.segment(2).equals("code")) return true;
        return false;
    }

    public static boolean isConfFolder(IResource resource) {
        if(isCoderResource(resource)
                && isIntegratePackage(resource.getParent())
                && resource.getName().equals("conf")) return true;
        return false;
    }

    public static boolean isLibFolder(IResource resource) {
        if(isCoderResource(resource)
                && isIntegratePackage(resource.getParent())
                && resource.getName().equals("lib")) return true;
        return false;
    }

    public static boolean isResourcesFolder(IResource resource) {
        if(isCoderResource(resource)
                && isIntegratePackage(resource.getParent())
                && resource.getName().equals("resources")) return true;
        return false;
    }

    public static boolean isResourcesFolderPath(IPath path) {
        // These path tests need at least three segments, so unlike isCodeFolderPath they match the
        // top folder itself, and they skip the instance lookup.
        if(path.segmentCount()>=3
                && path.segment(2).equals("resources")) return true;
        return false;
    }

    public static boolean isLibFolderPath(IPath path) {
        if(path.segmentCount()>=3
                && path.segment(2).equals("lib")) return true;
        return false;
    }

    public static boolean isWebFolderPath(IPath path) {
        if(path.segmentCount()>=3
                && path.segment(2).equals("web")) return true;
        return false;
    }

    public static boolean isConfFolderPath(IPath path) {
        if(path.segmentCount()>=3
                && path.segment(2).equals("conf")) return true;
        return false;
    }

    public static boolean isWebFolder(IResource resource) {
        if(isCoderResource(resource)
                && isIntegratePackage(resource.getParent())
                && resource.getName().equals("web")) return true;
        return false;
    }

    public static boolean isGroovyFolder(IResource resource) {
        if(isCoderResource(resource)
                && isIntegratePackage(resource.getParent())
                && resource.getName().equals("code")) return true;
        return false;
    }

    // Matches <instance>/core/conf/toro-integrate.properties
    public static boolean isIntegratePropertiesPath(IPath path) {
        if(path.segmentCount()==4
                && path.segment(1).equals("core")
                && path.segment(2).equals("conf")
                && path.segment(3).equals("toro-integrate.properties")) return true;
        return false;
    }






    public static Optional<IResource> findResource(String namespace, String type, String integrateInstanceName, String packageName) {
        // First tries the namespace plus extension under the given package. If that is absent, it
        // walks the instance project's other top-level folders in members() order and returns the
        // first match. A CoreException from members(), as for a missing or closed project, is
        // printed, and an empty Optional is returned.
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource resource = root.findMember(new Path(namespaceToPath(namespace, packageName, integrateInstanceName)).addFileExtension(type));
        if(resource==null) {
            IProject instanceProject = root.getProject(integrateInstanceName);
            if(instanceProject!=null) {
                try {
                    for(final IResource member:instanceProject.members()) {
                        if(member instanceof IFolder && !member.getName().equals(packageName)) {
                            resource = root.findMember(new Path(namespaceToPath(namespace, member.getName(), integrateInstanceName)).addFileExtension(type));
                            if(resource!=null) break;
                        }
                    }
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            }
        }
        return Optional.ofNullable(resource);
    }

    public static Optional<IFolder> findIntegratePackageResource(String integrateInstanceName, String packageName) {
        // A null lookup result fails isIntegratePackage, so a missing folder gives an empty
        // Optional, and the cast is reached only for package folders.
        IPath path = new Path("/" + integrateInstanceName).append(packageName);
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource resource = root.findMember(path);
        if(isIntegratePackage(resource)) {
            return Optional.of((IFolder)resource);
        }
        return Optional.empty();
    }

    public static Optional<IFile> findFile(String filePath) {
        // Returns only existing files; folders and missing members give an empty Optional.
        IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(filePath);
        if(resource instanceof IFile && resource.exists()) {
            return Optional.of((IFile)resource);
        }
        return Optional.empty();
    }

    public static List<IFolder> getIntegratePackages(String instanceName) {
        // Lists the package folders directly under the instance project, leaving out core; a
        // missing or closed project makes members() throw, which yields an empty list.
        try {
            return Stream.of(ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName).members()).
                    filter(m->isIntegratePackage(m) && !isIntegrateCorePackage(m)).map(IFolder.class::cast).collect(Collectors.toList());
        } catch (CoreException e) {
            return Collections.emptyList();
        }
    }

}
