/*
 * Backs AVRDevice.Factory, returning a new AVRDeviceImpl for the given port name.
 */
package local.avrdevice.impl;

import local.avrdevice.AVRDevice;

/**
 * AVR device simple factory
 */
public class AVRDeviceFactory
{
	public static AVRDevice newInstance(String portName)
	{
		return new AVRDeviceImpl(portName);
	}

	private AVRDeviceFactory()
	{
	}
}
