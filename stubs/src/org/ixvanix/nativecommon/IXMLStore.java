/* Stand-in for the IDE's project manifest store (not served by any registry); ProjectUtil.Manifest implements it. */
package org.ixvanix.nativecommon;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface IXMLStore {
    void setProject(IProject project);

    void loadXml() throws CoreException;

    String getApiVersion();

    String getPkgId();

    String getXMLDataId();
}
