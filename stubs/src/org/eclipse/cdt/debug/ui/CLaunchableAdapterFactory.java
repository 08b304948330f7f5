/*
 * Stand-in for CDT's launchable adapter (not served by any registry): registered for workspace
 * resources, it makes the platform offer "Run/Debug/Profile As" for them, as CDT does for C
 * projects. The platform only asks whether the adapter exists, so none is made.
 */
package org.eclipse.cdt.debug.ui;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.ILaunchable;

public class CLaunchableAdapterFactory implements IAdapterFactory {
    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return new Class<?>[] { ILaunchable.class };
    }
}
