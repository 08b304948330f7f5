/* Stand-in for CDT's configuration description (not served by any registry). */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
}
