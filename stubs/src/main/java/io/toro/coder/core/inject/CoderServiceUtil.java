/*
 * Stand-in for the service look-up of the larger program's core bundle: finds the OSGi service
 * registered under a type.
 */
package io.toro.coder.core.inject;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public final class CoderServiceUtil {

    private CoderServiceUtil() {}

    /**
     * The service registered under the type, or null while there is none.
     */
    public static <T> T getBundleService(Class<T> type) {
        BundleContext context = FrameworkUtil.getBundle(CoderServiceUtil.class).getBundleContext();
        ServiceReference<T> reference = context == null ? null : context.getServiceReference(type);
        return reference == null ? null : context.getService(reference);
    }
}
