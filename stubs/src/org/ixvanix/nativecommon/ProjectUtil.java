/*
 * Stand-in for the IDE's project model (not served by any registry). Every project is a native app
 * described by manifest.xml in its root, for example
 * <manifest api-version="4.0" package="org.example.hello" appid="org.example.hello" exec="hello"/>.
 */
package org.ixvanix.nativecommon;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.w3c.dom.Element;

public class ProjectUtil {
    /** The launch configuration attribute that names the project. */
    public static final String PROJECT_ATTR = "org.eclipse.cdt.launch.PROJECT_ATTR";

    public static class Manifest implements IXMLStore {
        private IProject project;
        private Element root;

        @Override
        public void setProject(IProject project) {
            this.project = project;
        }

        @Override
        public void loadXml() throws CoreException {
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(project.getFile("manifest.xml").getLocation().toFile()).getDocumentElement();
            } catch (Exception e) {
                throw new CoreException(Status.error("Cannot read manifest.xml of " + project.getName(), e));
            }
        }

        @Override
        public String getApiVersion() {
            return root.getAttribute("api-version");
        }

        @Override
        public String getPkgId() {
            return root.getAttribute("package");
        }

        @Override
        public String getXMLDataId() {
            return root.getAttribute("appid");
        }

        public boolean isNativeProject() {
            return true;
        }

        public boolean isImeProject() {
            return false;
        }

        public boolean isWebProject() {
            return false;
        }

        public String getAppIdForLaunch(String id) {
            return id;
        }

        /**
         * The configuration argument is ignored here, and the result is always the architecture of
         * the JVM running the IDE rather than that of the build configuration's toolchain.
         */
        public String getArchitecture(IConfiguration config) {
            return System.getProperty("os.arch");
        }
    }

    public static IProject getProject(ILaunchConfiguration config) throws CoreException {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(config.getAttribute(PROJECT_ATTR, ""));
    }

    public static Manifest getXmlStore(IProject project) throws CoreException {
        Manifest manifest = new Manifest();
        manifest.setProject(project);
        manifest.loadXml();
        return manifest;
    }

    public static Manifest getTizenProjectType(IProject project) throws CoreException {
        return getXmlStore(project);
    }

    public static Manifest getProjectManifest(IProject project) throws CoreException {
        return getXmlStore(project);
    }

    public static String getAppId(IProject project) throws CoreException {
        return getXmlStore(project).getXMLDataId();
    }

    public static String getExecutableName(ILaunchConfiguration config) throws CoreException {
        return getXmlStore(getProject(config)).root.getAttribute("exec");
    }
}
