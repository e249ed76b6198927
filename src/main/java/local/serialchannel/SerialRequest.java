package local.serialchannel;

import java.nio.ByteBuffer;

/**
 * Request to the device. The params are the remaining bytes of the given buffer, copied when the
 * request is made.
 */
public class SerialRequest extends SerialPacket
{
	//========================================================================
	// Constants
	//========================================================================

	/**
	 * The interface of the device itself, which also sends the run mode packets.
	 */
	private static final int INTERFACE_DEVICE = 0x70;

	//========================================================================
	// Constructor
	//========================================================================

	public SerialRequest(int command)
	{
		// No params, so the request frame is six bytes.
		this(INTERFACE_DEVICE, command, ByteBuffer.allocate(0));
	}

	public SerialRequest(int command, ByteBuffer params)
	{
		this(INTERFACE_DEVICE, command, params);
	}

	public SerialRequest(int deviceInterface, int command, ByteBuffer params)
	{
		// Copied now, so later changes to the buffer do not reach the request.
		super(deviceInterface, command, remainingBytes(params));
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Copies the remaining bytes of a buffer without moving its position.
	 * 
	 * @param buffer The buffer.
	 * @return The bytes.
	 */
	private static byte[] remainingBytes(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate() leaves the caller's position as it was. Position 2 and limit 5 give three
		// bytes.
		buffer.duplicate().get(bytes);

		return bytes;
	}
}
