package local.serialchannel;

/**
 * Failure of the serial channel: the port, the line or a missing reply. Device errors are reported
 * through subclasses.
 */
public class SerialChannelException extends Exception
{
	//========================================================================
	// Constructor
	//========================================================================

	public SerialChannelException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as an invalid port from jSerialComm, as the cause.
	 */
	public SerialChannelException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
