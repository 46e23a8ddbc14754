/*
 * Stand-in for Cling's org.teleal.cling.android.AndroidUpnpService (UPnP library, not served on
 * Maven Central): what the bound UPnP service hands out.
 */
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
