/*
 * Adapts Eclipse projects to integrate instances by looking up the instance whose name equals the
 * project's name in the bundle's instance store.
 */
package io.toro.coder.filesystem.resources;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdapterFactory;

public class IProjectAdapterFactory implements IAdapterFactory {
    /**
     * The only adapter type advertised, so requests for other types return null.
     */
    private static final Class<?>[] ADAPTERS = new Class[] {IntegrateInstance.class};
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        // We handle IntegrateInstances
        if (adapterType == IntegrateInstance.class && adaptableObject instanceof IProject) {
            final IntegrateInstanceStore instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
            // An absent instance maps to null, which tells the adapter framework that no
            // adaptation exists.
            return adapterType.cast(instanceStore.getInstanceByName(((IProject) adaptableObject).getName()).orElse(null));
        }
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return ADAPTERS;
    }
}
