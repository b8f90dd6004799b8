/*
 * Provides an Eclipse file system whose stores are keyed by an instance name taken from each URI.
 * getStore looks that name up in the instance store, creates and caches one root CoderFileStore
 * per known name, and resolves the URI path below it; names it cannot resolve get a NullFileStore
 * that reports nothing as existing. The instance store, the file service and the content cache are
 * each fetched from bundle services on first use. The first successful instance-store fetch also
 * registers a listener, which drops and deletes the cached root store of any instance that is
 * disconnected, has its user changed or is removed.
 */
package io.toro.coder.filesystem.resources;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.filesystem.api.FileSystemService;
import io.toro.coder.filesystem.api.cache.CacheManagerService;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoderFileSystem extends FileSystem
{

    private static final Logger logger = LoggerFactory.getLogger( CoderFileSystem.class );

    private IntegrateInstanceStore instanceStore;
    private FileSystemService fileService;
    /**
     * Root store per instance name, in a plain HashMap; entries are added only by getStore and
     * removed only by the private removeRootStore.
     */
    private Map<String, IFileStore> rootStores = new HashMap<>();

    /**
     * Stays null until the first getCache call; every content method below goes through that
     * getter.
     */
    private Cache<String, byte[]> fileCache;

    /**
     * Kept in a field so that the single listener object is the one registered with the instance
     * store in getInstanceStore.
     */
    private IntegrateInstanceListener instanceListener = this::handleInstanceChangedEvent;

    public CoderFileSystem()
    {
        logger.info( "Initialized" );
    }

    @Override
    public IFileStore getStore( URI uri )
    {
        String instanceName = CoderResourceUtil.getInstanceName( uri );
        // The URI path is resolved relative to the instance root, so a path of "/a/b" gives two
        // segments below that root.
        IPath path = new Path( uri.getPath() );

        if( !rootStores.containsKey( instanceName ) )
        {
            // Only names the instance store knows get a root store. Unknown names, and any name
            // while the instance store is unavailable, get a NullFileStore that is not cached, so
            // each later call looks the name up again.
            Optional<IntegrateInstance> instance = Optional.ofNullable( getInstanceStore() )
                .flatMap( ( store ) -> store.getInstanceByName( instanceName ) );
            if( instance.isPresent() )
            {
                // The root directory is named from the instance's own name, with a path of "/"
                // plus the looked-up name, and has a null parent.
                IFileStore store = new CoderFileStore( this,
                    new CoderDirectory( instance.get().getName(), "/" + instanceName ),
                    null );
                rootStores.put( instanceName, store );

                // With an empty path (zero segments) the root store itself is returned; otherwise
                // a null child is replaced by a NullFileStore for the same path.
                if( path.segmentCount() > 0 )
                {
                    IFileStore childStore = store.getFileStore( path );
                    return childStore != null ? childStore : new NullFileStore( new Path( uri.getPath() ) );
                }

                return store;
            }
            return new NullFileStore( new Path( uri.getPath() ) );
        }
        else
        {
            // Later calls reuse the cached root and return its getFileStore result directly, with
            // no NullFileStore substitution.
            return rootStores.get( instanceName ).getFileStore( path );
        }
    }

    /**
     * Only project stores are taken out of the map; any other CoderFileStore passed in is ignored.
     */
    public void removeRootStore( CoderFileStore rootStore )
    {
        if( rootStore.isProjectStore() )
        {
            removeRootStore( rootStore.getName() );
        }
    }

    public CoderFileStore getProjectStore( String instanceName )
    {
        IFileStore store = rootStores.get( instanceName );
        // Returns null both when no root is cached for the name and when the cached entry is not a
        // CoderFileStore.
        return store instanceof CoderFileStore ? (CoderFileStore)store : null;
    }

    /**
     * These four methods share one cache keyed by the location string, so put, get, containsKey
     * and remove all need the same location text.
     */
    public boolean isFileContentCached( String location )
    {
        return getCache().containsKey( location );
    }

    public byte[] getCachedFileContent( String location )
    {
        return getCache().get( location );
    }

    public void cacheFileContent( String location, byte[] content )
    {
        getCache().put( location, content );
    }

    public void removeCachedFileContent( String location )
    {
        getCache().remove( location );
    }

    @Override
    public boolean canWrite()
    {
        return true;
    }

    @Override
    public boolean canDelete()
    {
        return true;
    }

    public FileSystemService getFileService()
    {
        if( fileService == null )
        {
            fileService = CoderServiceUtil.getBundleService( FileSystemService.class );
        }
        return fileService;
    }

    /**
     * While the bundle service returns null, the lookup runs again on every call; the listener is
     * added only on the call that first stores a non-null result.
     */
    private IntegrateInstanceStore getInstanceStore()
    {
        if( instanceStore == null )
        {
            instanceStore = CoderServiceUtil.getBundleService( IntegrateInstanceStore.class );
            if( instanceStore != null )
            {
                instanceStore.addIntegrateInstanceListener( instanceListener );
            }
        }
        return instanceStore;
    }

    private Cache<String, byte[]> getCache()
    {
        if( fileCache == null )
        {
            CacheManagerService cacheManager = CoderServiceUtil.getBundleService( CacheManagerService.class );
            // The cache is named "coderFileSystem" and maps String keys to byte arrays.
            fileCache = cacheManager.getCache( "coderFileSystem", String.class, byte[].class );
        }
        return fileCache;
    }

    /**
     * Removes the entry, deletes it if it is a CoderFileStore, and logs whether or not an entry
     * existed.
     */
    private void removeRootStore( String name )
    {
        IFileStore store = rootStores.remove( name );
        if( store instanceof CoderFileStore )
        {
            ((CoderFileStore)store).delete();
        }

        logger.info( "Removed cached root file store '{}'", name );
    }

    /**
     * All three lists are handled the same way; if an instance appears in more than one list, the
     * later removals find no entry and only log.
     */
    private void handleInstanceChangedEvent( IntegrateInstanceChangedEvent e )
    {
        e.getDisconnected().forEach( ( instance ) -> removeRootStore( instance.getName() ) );
        e.getChangedUser().forEach( ( instance ) -> removeRootStore( instance.getName() ) );
        e.getRemoved().forEach( ( instance ) -> removeRootStore( instance.getName() ) );
    }

    /**
     * Describes a path with no backing instance: it reports the path as not existing and has no
     * children, it reads as empty, it discards anything written, and delete does nothing.
     */
    private class NullFileStore extends FileStore
    {

        private IPath path;

        public NullFileStore( IPath path )
        {
            this.path = path;
        }

        @Override
        public IFileInfo[] childInfos( int options, IProgressMonitor monitor )
        {
            return EMPTY_FILE_INFO_ARRAY;
        }

        @Override
        public String[] childNames( int options, IProgressMonitor monitor )
        {
            return EMPTY_STRING_ARRAY;
        }

        @Override
        public void delete( int options, IProgressMonitor monitor )
            throws CoreException
        {
            // no-op
        }

        @Override
        public IFileInfo fetchInfo( int options, IProgressMonitor monitor )
        {
            FileInfo result = new FileInfo( getName() );
            result.setExists( false );
            return result;
        }

        @Override
        public IFileStore getChild( String name )
        {
            // Children are further NullFileStores, so walking down from a missing path never
            // reaches a real store.
            return new NullFileStore( path.append( name ) );
        }

        @Override
        public IFileSystem getFileSystem()
        {
            return CoderFileSystem.this;
        }

        @Override
        public String getName()
        {
            // lastSegment is null for an empty path, so the name of the root is the string "null".
            return String.valueOf( path.lastSegment() );
        }

        @Override
        public IFileStore getParent()
        {
            // The root has no parent; for "/a/b" the parent is a NullFileStore for "/a".
            return path.segmentCount() == 0 ? null : new NullFileStore( path.removeLastSegments( 1 ) );
        }

        @Override
        public InputStream openInputStream( int options, IProgressMonitor monitor )
        {
            return new ByteArrayInputStream( new byte[] {} );
        }

        @Override
        public OutputStream openOutputStream( int options, IProgressMonitor monitor )
        {
            return new OutputStream()
            {
                @Override
                public void write( int b )
                {
                    // no-op
                }
            };
        }

        @Override
        public String toString()
        {
            return path.toString();
        }

        @Override
        public URI toURI()
        {
            try
            {
                // Builds a URI with the scheme "null" and the path "/" when the path is empty; if
                // construction fails, null is returned.
                return new URI( "null", null, path.isEmpty() ? "/" : path.toString(), null );
            }
            catch( URISyntaxException e )
            {
                // ignore
            }
            return null;
        }
    }
}
