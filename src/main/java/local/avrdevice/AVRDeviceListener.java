/*
 * Callback for device events, delivered through deviceEventReceived.
 */
package local.avrdevice;

import java.util.EventListener;

public interface AVRDeviceListener extends EventListener
{
	public void deviceEventReceived(AVRDeviceEvent evt);
}
