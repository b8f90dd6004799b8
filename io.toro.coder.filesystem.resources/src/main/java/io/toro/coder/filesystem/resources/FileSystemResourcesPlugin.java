/*
 * Bundle activator that, on start, turns on the workspace's lightweight auto-refresh preference
 * and starts the integrate core bundle if it is only resolved; start and stop are logged.
 */
package io.toro.coder.filesystem.resources;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemResourcesPlugin extends Plugin {

    private static final Logger logger = LoggerFactory.getLogger(FileSystemResourcesPlugin.class);

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        InstanceScope.INSTANCE.getNode("org.eclipse.core.resources").putBoolean("refresh.lightweight.enabled", true);
        for(final Bundle bundle:context.getBundles()) {
            // Only a bundle in the RESOLVED state is started here; one that is already starting or
            // active is left as is.
            if("io.toro.coder.integrate.core".equals(bundle.getSymbolicName()) && bundle.getState()== Bundle.RESOLVED) {
                bundle.start();
            }
        }
        logger.info("FileSystemResourcesPlugin started");
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        logger.info("FileSystemResourcesPlugin stopped");
    }



}
