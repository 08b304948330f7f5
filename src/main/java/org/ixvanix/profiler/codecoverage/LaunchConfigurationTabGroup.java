/*
 * Uses the inherited launch configuration tabs unchanged for coverage launches.
 */
package org.ixvanix.profiler.codecoverage;

import org.ixvanix.nativecommon.launch.ui.TizenLaunchConfigurationTabGroup;

public class LaunchConfigurationTabGroup extends TizenLaunchConfigurationTabGroup {
}
