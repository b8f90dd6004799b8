/*
 * Stand-in for the larger program's integrate core bundle: registers the services that the
 * plug-in looks up, over an instance server that is a folder on this machine, named by the system
 * property "coder.server.dir".
 */
package io.toro.coder.integrate.core;

import io.toro.coder.filesystem.api.FileSystemService;
import io.toro.coder.filesystem.api.cache.CacheManagerService;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public static final String SERVER_DIR = "coder.server.dir";

    @Override
    public void start(BundleContext context) {
        File root = new File(System.getProperty(SERVER_DIR, "server"));
        LocalInstanceStore store = new LocalInstanceStore(root);
        LocalServer server = new LocalServer(root, store, context);
        context.registerService(IntegrateInstanceStore.class, store, null);
        context.registerService(new String[] {FileSystemService.class.getName(), IntegrateInstanceManager.class.getName()}, server, null);
        context.registerService(CacheManagerService.class, new HeapCacheManager(), null);
    }

    @Override
    public void stop(BundleContext context) {
        // the services go with the bundle
    }
}
