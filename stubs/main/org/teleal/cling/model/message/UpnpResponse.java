/*
 * Stand-in for Cling's org.teleal.cling.model.message.UpnpResponse (UPnP library, not served on
 * Maven Central): only named in ActionCallback.failure; there is no network, so failures carry none
 * (null).
 */
package org.teleal.cling.model.message;

public class UpnpResponse {
}
