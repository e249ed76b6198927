/*
 * Base class for device events; it holds only the source object, which EventObject keeps.
 */
package local.avrdevice;

import java.util.EventObject;

public class AVRDeviceEvent extends EventObject
{
	//========================================================================
	// Constructor
	//========================================================================

	public AVRDeviceEvent(Object source)
	{
		super(source);
	}
}
