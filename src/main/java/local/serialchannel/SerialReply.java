package local.serialchannel;

/**
 * Reply of the device to a request, with the result code of the request.
 */
public class SerialReply extends SerialPacket
{
	//========================================================================
	// Fields
	//========================================================================

	/**
	 * Result
	 */
	private final int result;

	//========================================================================
	// Constructor
	//========================================================================

	SerialReply(int deviceInterface, int command, int result, byte[] params)
	{
		// params is kept without a copy, as in SerialPacket.
		super(deviceInterface, command, params);

		this.result = result;
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Gets the result, 0 for success.
	 * 
	 * @return The result.
	 */
	public int getResult()
	{
		// Read from one frame byte, so 0 to 255.
		return result;
	}
}
