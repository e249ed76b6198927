package local.serialchannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One frame on the serial line: the device interface, the command and the params. A packet that
 * the device sends on its own, not as a reply, is read through this type.
 */
public class SerialPacket
{
	//========================================================================
	// Fields
	//========================================================================

	/**
	 * Device interface
	 */
	private final int deviceInterface;

	/**
	 * Command
	 */
	private final int command;

	/**
	 * Params
	 */
	private final byte[] params;

	//========================================================================
	// Constructor
	//========================================================================

	SerialPacket(int deviceInterface, int command, byte[] params)
	{
		this.deviceInterface = deviceInterface;
		this.command = command;
		// Not copied, so the caller must not change the array afterwards.
		this.params = params;
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Gets the device interface.
	 * 
	 * @return The device interface.
	 */
	public int getDeviceInterface()
	{
		return deviceInterface;
	}

	/**
	 * Gets the command.
	 * 
	 * @return The command.
	 */
	int getCommand()
	{
		return command;
	}

	/**
	 * Gets the params.
	 * 
	 * @return The params, not copied.
	 */
	byte[] getParams()
	{
		// A change to this array changes the packet, and for a request it changes the frame that
		// is sent.
		return params;
	}

	/**
	 * Gets the params as a new little-endian buffer positioned at 0.
	 * 
	 * @return The buffer.
	 */
	public ByteBuffer getParamsAsByteBuffer()
	{
		// Each call gives a fresh position 0 but shares the bytes. Params 0x34, 0x12 give
		// getShort() 0x1234.
		return ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN);
	}
}
