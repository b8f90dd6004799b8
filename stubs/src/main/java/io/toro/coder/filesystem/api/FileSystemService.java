/*
 * Stand-in for the file system API bundle of the larger program: the instance server's file
 * operations, by location "/<instance>/<path>".
 */
package io.toro.coder.filesystem.api;

import org.eclipse.core.runtime.IProgressMonitor;

public interface FileSystemService {

    CoderDirectory getResources(String location, IProgressMonitor monitor) throws CoderFileSystemException;

    CoderFile openFile(String location, IProgressMonitor monitor) throws CoderFileSystemException;

    CoderDirectory createDirectory(String location, IProgressMonitor monitor) throws CoderFileSystemException;

    void deleteResource(CoderResource resource, IProgressMonitor monitor) throws CoderFileSystemException;

    CoderResource moveResource(CoderResource resource, String destination, IProgressMonitor monitor) throws CoderFileSystemException;

    void saveFile(CoderFile file, IProgressMonitor monitor) throws CoderFileSystemException;
}
