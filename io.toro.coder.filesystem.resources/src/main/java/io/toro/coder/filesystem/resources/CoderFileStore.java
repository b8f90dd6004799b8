package io.toro.coder.filesystem.resources;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.filesystem.api.CoderFile;
import io.toro.coder.filesystem.api.CoderFileSystemException;
import io.toro.coder.filesystem.api.CoderResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a coder resource, that can either be a coder directory or a coder file
 * 
 */
public class CoderFileStore extends FileStore {

	/** Logger */
	private static final Logger logger = LoggerFactory.getLogger(CoderFileStore.class);
	
	/** Always local resources within a project store */
	public static final Set<String> LOCAL_RESOURCES = ImmutableSet.of(".project", ".settings", ".classpath", ".bin");

	/** CoderFileSystem instance the store is part of */
	private CoderFileSystem fileSystem;

	/** Cache of file stores */
	private Map<String, IFileStore> cachedStores;

	/** CoderFileStore parentStore */
	private CoderFileStore parent;

	/** CoderResource instance associated */
	private CoderResource resource;

	/** Current file info */
	private FileInfo fileInfo;
	
	/** Flag indicating that the cache is dirty */
	private boolean forceRefresh = true;
	
	/** Whether the store has been invalidated */
	private boolean invalid;

	/**
	 * Constructor
	 * 
	 * @param fileSystem the coder file system
	 * @param resource the resource
	 * @param parent the parent store
	 */
	public CoderFileStore(CoderFileSystem fileSystem, CoderResource resource, CoderFileStore parent) {
		this.fileSystem = fileSystem;
		this.resource = resource;
		this.parent = parent;
		this.fileInfo = new FileInfo();
		// isDirectory() reads this.resource, so the resource must be assigned before this line.
		this.fileInfo.setDirectory(this.isDirectory());
		this.fileInfo.setExists(true);
		this.fileInfo.setName(resource.getName());
		this.fileInfo.setLastModified(resource.getLastModified());
		this.fileInfo.setAttribute(EFS.ATTRIBUTE_READ_ONLY, resource.isReadOnly());
		this.fileInfo.setLength(resource.getSize());

		// Create file stores cache
		this.cachedStores = new HashMap<>();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#childNames(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public String[] childNames(int options, IProgressMonitor monitor) throws CoreException {
		if (this.resource instanceof CoderDirectory) {
			try {
				SubMonitor subMonitor = SubMonitor.convert(monitor, "Fetching file names for " + this.resource.getLocation(), 1);
				
				// Fetch children
				if (!this.invalid) {
					// While the store is valid the listing is fetched again on every call and
					// replaces this.resource; an invalid store lists its last known children.
					this.resource = this.fileSystem.getFileService().getResources(this.resource.getLocation(), monitor);
				}
				subMonitor.worked(1);
				
				// Get names
				List<String> names = new ArrayList<>();
				((CoderDirectory) this.resource).getChildren().stream()
					.map(CoderResource::getName)
					.collect(Collectors.toCollection(() -> names));
				// Add local resources
				if (isProjectStore()) {
					// Local names are added only at the project root; getChild resolves them from
					// the workspace directory, not the server.
					names.addAll(LOCAL_RESOURCES);
				}
				
				return names.toArray(new String[0]);
			} catch (CoderFileSystemException e) {
				throwCoreException(String.format("Error fetching files for '%s'", this.getName()), e, e.getCode());
			}
		}
		
		// Files have no children.
		return EMPTY_STRING_ARRAY;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#getChild(java.lang.String)
	 */
	@Override
	public IFileStore getChild(String name) {
		// Force refresh if modified
		if (!LOCAL_RESOURCES.contains(name) && !this.invalid && this.forceRefresh) {
			// Refreshing clears this cache and reloads the listing from the server. Local
			// workspace names skip it since they never come from the server. refresh() clears
			// forceRefresh even on failure.
			this.refresh();
		}
		
		// First lookup in Eclipse store cache
		if (this.cachedStores.containsKey(name)) {
			IFileStore fileStore = this.cachedStores.get(name);
			if (fileStore instanceof CoderFileStore && this.isDirectory()) {
				CoderResource child = ((CoderDirectory) this.resource).getChild(name);
				CoderFileStore coderFileStore = (CoderFileStore) fileStore;
				// A cached store whose child is gone from the latest listing is marked deleted,
				// which also removes it from this cache and sets forceRefresh; it is still
				// returned, now reporting exists false. Otherwise only the resource timestamp is
				// updated, and fileInfo keeps its earlier value.
				if (child == null) {
					// The resource has been removed
					coderFileStore.delete();
				} else {
					// Set the timestamp
					coderFileStore.resource.setLastModified(child.getLastModified());
				}
			}
			
			return fileStore;
		}
		
		// Null means not yet resolved: each later step runs only if the earlier ones found
		// nothing.
		IFileStore fileStore = null;
		
		// Special handling for project store
		if (this.isProjectStore() && LOCAL_RESOURCES.contains(name)) {
			// Local resources from workspace directory
			URI workspaceLocation = ResourcesPlugin.getWorkspace().getRoot().getLocationURI();
			// E.g. workspace path "/ws", host "proj", empty store path and name ".project" give
			// "/ws/proj/.project".
			URI storeLocation = this.toURI();
			String childPath = workspaceLocation.getPath() + "/" + storeLocation.getHost() + "/" + 
					(storeLocation.getPath().isEmpty() ? name : storeLocation.getPath() + "/" + name);
			// Local stores are not put in cachedStores, so each call builds a new one.
			fileStore = EFS.getLocalFileSystem().fromLocalFile(new File(childPath));
		}
		
		// Get child store
		if (fileStore == null && this.resource instanceof CoderDirectory) {
			CoderDirectory directory = (CoderDirectory) this.resource;
			CoderResource child = directory.getChild(name);

			if (child != null) {
				// Found a child
				fileStore = new CoderFileStore(this.fileSystem, child, this);
				// Only existing children are cached; the placeholder below joins the parent cache
				// only through a later cache() call, e.g. after mkdir or a save.
				this.cachedStores.put(name, fileStore);
			}
		}
		if (fileStore == null) {
			// Not found, return a store for a non-existing resource
			CoderFileStore newFileStore = new CoderFileStore(this.fileSystem, 
					new CoderResource(name, "unknown", this.resource.getLocation() + "/" + name, System.currentTimeMillis()),
					this);
			// The placeholder holds a plain CoderResource, so isDirectory() is false; mkdir or the
			// output stream turn it into a real resource.
			newFileStore.fileInfo.setExists(false);
			fileStore = newFileStore;
		}
		
		return fileStore;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#fetchInfo(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IFileInfo fetchInfo(int options, IProgressMonitor monitor) throws CoreException {
		// The live FileInfo is returned, so later changes made by this store show through it.
		return this.fileInfo;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#openInputStream(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public InputStream openInputStream(int options, IProgressMonitor monitor) throws CoreException {
		if (!this.isDirectory()) {
			try {
				SubMonitor subMonitor = SubMonitor.convert(monitor, "Retrieving file content for " + this.resource.getLocation(), 2);

				// Get content from coder
				InputStream inputStream = null;
				IPath resourcePath = new Path(this.resource.getLocation());
				// Files under the resources or lib folders and integrate properties paths bypass
				// the content cache and are streamed straight from the server.
				boolean cachable = !CoderResourceUtil.isResourcesFolderPath(resourcePath)
						&& !CoderResourceUtil.isLibFolderPath(resourcePath)
						&& !CoderResourceUtil.isIntegratePropertiesPath(resourcePath);
				
				if (cachable && this.fileSystem.isFileContentCached(this.resource.getLocation())) {
					// Already in the cache
					byte[] content = this.fileSystem.getCachedFileContent(this.resource.getLocation());
					inputStream = new ByteArrayInputStream(content);
					subMonitor.worked(1);
				} else {
					// Get from the server
					this.resource = this.fileSystem.getFileService().openFile(this.resource.getLocation(), monitor);
					subMonitor.worked(1);
					CoderFile file = (CoderFile) this.resource;
					if (!cachable) {
						// Early return: length, exists flag and parent caching below are not
						// updated for these files.
						return file.getInputStream();
					}
					byte[] content = IOUtils.toByteArray(file.getInputStream());
					this.fileInfo.setLength(content.length);
					this.fileSystem.cacheFileContent(this.resource.getLocation(), content);
					inputStream = new ByteArrayInputStream(content);
				}

				if (inputStream != null) {
					this.fileInfo.setExists(true);
					this.cache();
				}
				subMonitor.worked(1);
				return inputStream;
			} catch (CoderFileSystemException e) {
				// EFS.ERROR_NOT_EXISTS is handled as the resource being gone on the server: the
				// store is marked deleted and the error is still raised.
				if (e.code == EFS.ERROR_NOT_EXISTS) {
					// Resource has been deleted
					this.delete();
				}
				throwCoreException(String.format("Error opening file '%s'", this.getName()), e, e.getCode());
			} catch (IOException e) {
				throwCoreException(String.format("Error opening file '%s'", this.getName()), e, EFS.ERROR_INTERNAL);
			}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#openOutputStream(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public OutputStream openOutputStream(int options, IProgressMonitor monitor) throws CoreException {
		// First of all, check that target entity is writable
		this.checkDestination(this);

		// Checked at open, so a read-only file fails before any bytes are written rather than at
		// close.
		if (this.fileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
			// Resource is read only
			throwCoreException(String.format("Error saving file '%s'", this.getName()), 
					new UnsupportedOperationException("Resource is readonly"), EFS.ERROR_READ_ONLY);
		}
		
		if (!this.isDirectory()) {
			// Nothing reaches the server until the stream is closed.
			return new CoderFileOutputStream(monitor);
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#toLocalFile(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public File toLocalFile(int options, IProgressMonitor monitor) throws CoreException {
		if (this.isDirectory()) {
			// For a folder, just return a folder in the workspace directory
			URI workspaceLocation = ResourcesPlugin.getWorkspace().getRoot().getLocationURI();
			// E.g. workspace path "/ws" and location "/proj/pkg" give "/ws/proj/pkg"; the folder
			// is created if missing.
			String localPath = workspaceLocation.getPath() + this.resource.getLocation();
			File localFile = new File(localPath);
			if (!localFile.exists()) {
				localFile.mkdirs();
			}
			return localFile;
		}
		
		// Files always use EFS.CACHE whatever options are passed, so a local cached copy of the
		// content is returned.
		return super.toLocalFile(EFS.CACHE, monitor);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#toURI()
	 */
	@Override
	public URI toURI() {
		return CoderResourceUtil.fromPath(this.resource.getLocation());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#mkdir(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IFileStore mkdir(int options, IProgressMonitor monitor) throws CoreException {
		// An existing store is returned unchanged, so repeated calls are harmless.
		if (this.fileInfo.exists()) {
			return this;
		}

		// throwCoreException always throws, so the parent dereferences below only run with a
		// non-null parent.
		if (this.parent == null) {
			throwCoreException(String.format("Error creating directory '%s'", this.getName()), 
					new UnsupportedOperationException("Parent is null"), EFS.ERROR_NO_LOCATION);
		}
		if (this.parent.fileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
			throwCoreException(String.format("Error creating directory '%s'", this.getName()), 
					new UnsupportedOperationException("Parent resource is readonly"), EFS.ERROR_PARENT_READ_ONLY);
		}

		// The parent is a project store, so this would be a package at the second path level,
		// which cannot be created here.
		if (this.parent.isProjectStore()) {
			// Cannot create files at root of the instance
			throwCoreException(String.format("Error creating directory '%s'", this.getName()), 
					new UnsupportedOperationException("Cannot create an Integrate package that way"), EFS.ERROR_PARENT_READ_ONLY);
		}
		
		if (this.isIntegrateCorePackageResource()) {
			// Cannot create files in Core Integrate package
			throwCoreException(String.format("Error creating directory '%s'", this.getName()), 
					new UnsupportedOperationException("Cannot create a folder in Core Integrate package"), EFS.ERROR_PARENT_READ_ONLY);
		}
		
		if (CoderResourceUtil.isCodePackageFolderPath(new Path(this.resource.getLocation()))) {
			// Check for valid Java package name
			if (!SourceVersion.isName(this.resource.getName())) {
				// Invalid name
				throwCoreException(String.format("Error creating directory '%s'", this.getName()), 
						new UnsupportedOperationException("Invalid Code package name, cannot use Java keyword"), EFS.ERROR_INTERNAL);
			} else if (this.resource.getName().contains(".")) {
				// Invalid name
				throwCoreException(String.format("Error creating directory '%s'", this.getName()), 
						new UnsupportedOperationException("Invalid Code package name, cannot contain '.'"), EFS.ERROR_INTERNAL);
			}
		}

		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, "Creating directory " + this.resource.getLocation(), 1);

			// The server's resource replaces the placeholder; the timestamp below is local time,
			// not the server's.
			this.resource = this.fileSystem.getFileService().createDirectory(this.resource.getLocation(), monitor);
			this.fileInfo.setDirectory(true);
			this.fileInfo.setExists(true);
			this.fileInfo.setLastModified(System.currentTimeMillis());
			// Registers the new directory in the parent's cache so getChild finds it.
			this.cache();
			subMonitor.worked(1);
		} catch (CoderFileSystemException e) {
			throwCoreException(String.format("Error creating directory '%s'", this.getName()), e, e.getCode());
		}
		
		return this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#copy(org.eclipse.core.filesystem.IFileStore, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void copy(IFileStore destination, int options, IProgressMonitor monitor) throws CoreException {
		// Only the destination is checked; the copy itself is the default stream-based one from
		// FileStore.
		this.checkDestination(destination);

		super.copy(destination, options, monitor);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#move(org.eclipse.core.filesystem.IFileStore, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void move(IFileStore destination, int options, IProgressMonitor monitor) throws CoreException {
		if (destination instanceof CoderFileStore) {
			// Special optimized case
			this.moveToCoderFileStore((CoderFileStore) destination, options, monitor);
		} else if (this.isDirectory()) {
			// A folder has no stream of its own: its tree is copied across, then it is deleted.
			super.move(destination, options, monitor);
		} else {
			// Other store types get the content streamed across, then the source is deleted.
			try (InputStream input = this.openInputStream(EFS.NONE, monitor);
					OutputStream output = destination.openOutputStream(EFS.OVERWRITE, monitor)) {
				ByteStreams.copy(input, output);
			} catch (IOException e) {
				throwCoreException(String.format("Error moving file '%s'", this.getName()), e, EFS.ERROR_WRITE);
			}
			this.delete(EFS.NONE, monitor);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#putInfo(org.eclipse.core.filesystem.IFileInfo, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void putInfo(IFileInfo info, int options, IProgressMonitor monitor) throws CoreException {
		// Only directory, exists and last-modified are taken over; other attributes in info,
		// including read-only, are not applied.
		if ((options & EFS.SET_ATTRIBUTES) != 0) {
			this.fileInfo.setDirectory(info.isDirectory());
			this.fileInfo.setExists(info.exists());
		}
		if ((options & EFS.SET_LAST_MODIFIED) != 0) {
			this.fileInfo.setLastModified(info.getLastModified());
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#delete(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void delete(int options, IProgressMonitor monitor) throws CoreException {
		// No-op for missing or invalidated stores.
		if (!this.fileInfo.exists() || this.invalid) {
			// Not existing, nothing to do
			return;
		}
		
		if (this.fileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
			// Cannot delete read only resources
			throwCoreException(String.format("Error deleting file '%s'", this.getName()), 
					new UnsupportedOperationException("Resource is readonly"), EFS.ERROR_READ_ONLY);
		}
		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, "Deleting resource " + this.resource.getLocation(), 1);

			// Delete entity
			if (this.isProjectStore() || this.isIntegratePackageStore()) {
				// Deleting an Integrate instance / Integrate package, remove from the file system root stores
				this.fileSystem.removeRootStore(this);
			} else {
				// Delete on the server
				this.fileSystem.getFileService().deleteResource(this.resource, monitor);
			}
			this.delete();
			subMonitor.worked(1);
		} catch (CoderFileSystemException e) {
			// Already gone on the server: cleaned up locally without raising an error.
			if (e.getCode() == EFS.ERROR_NOT_EXISTS) {
				// Already deleted
				this.delete();
			} else {
				throwCoreException(String.format("Error deleting file '%s'", this.getName()), e, e.getCode());
			}
		}
	}

	/**
	 * Caches this file store
	 * 
	 */
	public void cache() {
		// Root stores have no parent cache to join.
		if (this.parent != null) {
			// Cache this store in the parent hierarchy
			this.parent.cachedStores.put(this.getName(), this);
		}
	}
	
	/**
	 * Removes this store from the cache
	 * 
	 */
	public void delete() {
		// Internal resource is now deleted
		this.fileInfo.setExists(false);
		
		// Remove from any caches
		this.fileSystem.removeCachedFileContent(this.resource.getLocation());

		// Remove children
		if (this.isDirectory()) {
			// Iterate over a copy: each child's delete() removes itself from this map, which would
			// break iteration over the live values view.
			for (IFileStore store : new ArrayList<>(this.cachedStores.values())) {
				if (store instanceof CoderFileStore) {
					((CoderFileStore) store).delete();
				}
			}
			this.cachedStores.clear();
		}
		
		// Remove from parent cache
		if (this.parent != null) {
			this.parent.cachedStores.remove(this.getName());
			// Makes the parent's next getChild reload its listing.
			this.parent.forceRefresh = true;
		}
	}

	/**
	 * Invalidate the store
	 * 
	 */
	public void invalidate() {
		// An invalid store keeps its last listing: childNames no longer fetches, getChild no
		// longer refreshes and delete(int, ...) does nothing.
		this.invalid = true;
		for (IFileStore store : new ArrayList<>(this.cachedStores.values())) {
			if (store instanceof CoderFileStore) {
				((CoderFileStore) store).invalidate();
			}
		}
	}
	
	/**
	 * Refresh the store
	 * 
	 */
	public void refresh() {
		try {
			if (this.resource instanceof CoderFile) {
				// Remove any cached content
				this.fileSystem.removeCachedFileContent(this.resource.getLocation());
			} else if (this.isDirectory()) {
				// Children are refreshed before the cache is cleared so their cached file content
				// is dropped too; the next getChild then builds new child stores.
				for (IFileStore store : new ArrayList<>(this.cachedStores.values())) {
					if (store instanceof CoderFileStore) {
						((CoderFileStore) store).refresh();
					}
				}
				this.cachedStores.clear();
				// Trigger a load of children to update modification timestamps
				this.childNames(EFS.NONE, new NullProgressMonitor());
			}
		} catch (CoreException e) {
			logger.error("Failed to refresh file store", e);
		} finally {
			// Cleared even when the refresh fails, so getChild does not retry until the flag is
			// set again.
			this.forceRefresh = false;
		}
	}
	
	/**
	 * Returns whether we are files system store for a directory
	 * 
	 * @return <code>true</code> for a directory store, <code>false</code> otherwise
	 */
	public boolean isDirectory() {
		return this.resource instanceof CoderDirectory;
	}
	
	/**
	 * Returns whether we are a store for Integrate instance project
	 * 
	 * @return <code>true</code> for Integrate instance project store, <code>false</code> otherwise
	 */
	public boolean isProjectStore() {
		// E.g. a root store at "/proj".
		if (this.parent == null && new Path(this.resource.getLocation()).segmentCount() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether we are Integrate package store
	 * 
	 * @return <code>true</code> for a Integrate package store, <code>false</code> otherwise
	 */
	public boolean isIntegratePackageStore() {
		// E.g. "/proj/pkg" with a parent.
		if (this.parent != null && new Path(this.resource.getLocation()).segmentCount() == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns whether we are Core Integrate package store
	 * 
	 * @return <code>true</code> for a Core Integrate package store, <code>false</code> otherwise
	 */
	public boolean isIntegrateCorePackageStore() {
		if (this.isIntegratePackageStore() && this.getName().equals("core")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether we are resource inside Core Integrate package store
	 * 
	 * @return <code>true</code> for a Core Integrate package, <code>false</code> otherwise
	 */
	public boolean isIntegrateCorePackageResource() {
		IPath path = new Path(this.resource.getLocation());
		// E.g. "/proj/core/x" is true; "/proj/core" itself has two segments and is not.
		if (path.segmentCount() > 2 && path.segment(1).equals("core")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks whether the destination is valid
	 * 
	 * @param destination the destination
	 * @throws CoreException Exception raised if destination is invalid
	 */
	public void checkDestination(IFileStore destination) throws CoreException {
		if (destination instanceof CoderFileStore) {

			IPath path = new Path(this.resource.getLocation());
			String ext = path.getFileExtension();
			// Applies only when the source lies below the code folder, e.g.
			// "/proj/pkg/code/A.java" (four segments, third "code").
			if (path.segmentCount() > 3 && path.segment(2).equals("code")) {
				// Creating/moving/copying a file in the Code folder, destination must also be in the code folder
				CoderFileStore destStore = (CoderFileStore) destination;
				IPath destPath = new Path(destStore.resource.getLocation());

				// A destination of "/proj/pkg/code" itself (three segments) counts as inside the
				// code folder.
				if (destPath.segmentCount() < 3 || !destPath.segment(2).equals("code")) {
					// Destination is not in code folder
					
					if (this.isDirectory() && !((CoderDirectory) this.resource).getChildren().isEmpty()) {
						// Cannot create folders outside the target folder (unless it's empty)
						throwCoreException(String.format("Error creating file '%s'", this.getName()), 
								new UnsupportedOperationException("Code files can only be created in the 'code' directory"), 
									EFS.ERROR_WRITE);
					}
					// The extension comes from the source path. Empty directories may leave the
					// code folder, non-empty ones may not.
					if ("groovy".equals(ext) || "java".equals(ext) || "gloop".equals(ext) || "flux".equals(ext)) {
						// Cannot put code files outside the target folder
						throwCoreException(String.format("Error creating file '%s'", this.getName()), 
								new UnsupportedOperationException(String.format("'%s' files can only be created in the 'code' directory", ext)), 
									EFS.ERROR_WRITE);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the name
	 * 
	 * @return the name
	 */
	public String getName() {
		return this.resource.getName();
	}
	
	/**
	 * Returns the parent
	 * 
	 * @return the parent
	 */
	public IFileStore getParent() {
		return this.parent;
	}
	
	/**
	 * Set force refresh flag
	 * 
	 * @param forceRefresh force refresh flag
	 */
	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}
	
	/**
	 * In place move of a CoderFileStore to another CoderFileStore
	 * 
	 * @param destination the destination
	 * @param options options
	 * @param monitor the progress monitor
	 * 
	 * @throws CoreException Raised if move fails
	 */
	private void moveToCoderFileStore(CoderFileStore destination, int options, IProgressMonitor monitor) throws CoreException {
		// All checks run before the server call, so a rejected move changes nothing.
		if (this.isProjectStore() || this.isIntegratePackageStore()) {
			// Not supported, cannot move an Integrate instance project or package
			throwCoreException(String.format("Error moving file '%s'", this.getName()), 
					new UnsupportedOperationException("Cannot move an Integrate instance project or Integrate package"), EFS.ERROR_INTERNAL);
		}
		
		if (this.fileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
			// Cannot move resource if it's read only
			throwCoreException(String.format("Error moving file '%s'", this.getName()), 
					new UnsupportedOperationException("Resource is readonly"), EFS.ERROR_READ_ONLY);
		}

		// Check destination
		this.checkDestination(destination);
		
		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, "Moving resource " + this.resource.getLocation(), 2);
			
			// Invoke move on server
			CoderResource movedResource = this.fileSystem.getFileService()
					.moveResource(this.resource, destination.resource.getLocation(), monitor);
			subMonitor.worked(1);

			// Update destination store with content and file information
			if (movedResource instanceof CoderDirectory) {
				// Reload everything
				movedResource = this.fileSystem.getFileService().getResources(movedResource.getLocation(), monitor);
			}
			destination.resource = movedResource;
			destination.fileInfo.setExists(true);
			// Timestamp and length come from the source store, not from the server's result.
			destination.fileInfo.setLastModified(this.fileInfo.getLastModified());
			destination.fileInfo.setLength(this.fileInfo.getLength());
			// Must follow the resource assignment, since isDirectory() reads it.
			destination.fileInfo.setDirectory(destination.isDirectory());
			// The destination's parent reloads its listing on its next getChild, as the source's
			// parent does after delete(), so later lookups find the moved resource.
			destination.parent.forceRefresh = true;
			
			// Delete source file store
			this.delete();
			subMonitor.worked(1);
		} catch (CoderFileSystemException e) {
			if (e.getCode() == EFS.ERROR_NOT_EXISTS) {
				// Resource has been deleted
				this.delete();
			}
			// As in openInputStream, EFS.ERROR_NOT_EXISTS marks the source deleted and the error
			// is still raised.
			throwCoreException(String.format("Error moving file '%s'", this.getName()), e, e.getCode());
		}
	}
	
	/**
	 * Throws a core exception
	 * 
	 * @param message the exception message
	 * @param e the root exception
	 * @param code the error code
	 * @throws CoreException the thrown exception
	 */
	private void throwCoreException(String message, Throwable e, int code) throws CoreException {
		// Always throws; callers rely on this to stop before later steps.
		throw new CoreException(new Status(IStatus.ERROR, 
				"io.toro.coder.filesystem.core", 
					code, message, e));
	}

	/**
	 * CoderFileOutputStream stream to remotely save file contents
	 * 
	 */
	private class CoderFileOutputStream extends ByteArrayOutputStream {

		private IProgressMonitor monitor;

		/** Indicates whether the output stream has already been closed */
		private boolean closed;
		
		/**
		 * Constructor
		 * 
		 * @param monitor the progress monitor
		 */
		public CoderFileOutputStream(IProgressMonitor monitor) {
			super();
			this.monitor = monitor;
		}

		/* (non-Javadoc)
		 * @see java.io.ByteArrayOutputStream#close()
		 */
		@Override
		public void close() throws IOException {
			// Only once
			if (this.closed) {
				// Further close() calls do nothing once a save has completed or been cancelled.
				return;
			}
		
			SubMonitor subMonitor = SubMonitor.convert(this.monitor, 
					"Saving file " + CoderFileStore.this.resource.getLocation(), 100);
			CoderFile file = null;
			if (CoderFileStore.this.fileInfo.exists()) {
				file = (CoderFile) CoderFileStore.this.resource;
			} else {
				// Create a new resource
				file = new CoderFile(
						CoderFileStore.this.resource.getName(),
						FilenameUtils.getExtension(CoderFileStore.this.resource.getName()),
						CoderFileStore.this.resource.getLocation(),
						FilenameUtils.getBaseName(CoderFileStore.this.resource.getLocation()));
				// E.g. "Foo.java" at "/proj/pkg/Foo.java" gives extension "java" and base name
				// "Foo".
				CoderFileStore.this.resource = file;
			}
			file.setOutputStream(this);
			subMonitor.worked(10);
			
			// Check if we were cancelled
			if (subMonitor.isCanceled()) {
				// A cancelled save sends nothing and marks the stream closed, so a later close()
				// will not save either.
				super.close();
				this.closed = true;
				return;
			}
			
			// Save using file service
			CoderFileStore.this.fileSystem.getFileService().saveFile(file, subMonitor);
			
			// Remove from cache
			CoderFileStore.this.fileSystem.removeCachedFileContent(file.getLocation());
			
			// Update information
			CoderFileStore.this.fileInfo.setDirectory(false);
			CoderFileStore.this.fileInfo.setExists(true);
			CoderFileStore.this.fileInfo.setLastModified(file.getLastModified());
			CoderFileStore.this.fileInfo.setLength(file.getSize());

			// Update caches if needed
			CoderFileStore.this.cache();
		
			// ByteArrayOutputStream.close() has no effect; the closed flag is what blocks a second
			// save.
			super.close();
			this.closed = true;
			// The 10 and 90 units make up the 100 allocated above.
			subMonitor.worked(90);
		}

	}

}
