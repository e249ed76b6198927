package local.avrdevice;

import local.serialchannel.SerialChannelException;

/**
 * Error result reported by the device for a request. The message text is the name of the result
 * code.
 */
public class RequestErrorException extends SerialChannelException
{
	//========================================================================
	// Constants
	//========================================================================

	/**
	 * No error.
	 */
	public static final int RESULT_SUCCESS = 0x00;

	/**
	 * The data format is invalid.
	 */
	public static final int RESULT_INVALID_FORMAT = 0x01;

	/**
	 * One of the arguments is out of the valid range.
	 */
	public static final int RESULT_INVALID_ARGUMENTS = 0x02;

	/**
	 * The access was denied.
	 */
	public static final int RESULT_ACCESS_DENIED = 0x03;

	/**
	 * Verification failed.
	 */
	public static final int RESULT_VERIFY_ERROR = 0x10;

	/**
	 * Invalid protection.
	 */
	public static final int RESULT_INVALID_PROTECTION = 0xfe;

	/**
	 * The command is unknown.
	 */
	public static final int RESULT_UNKNOWN_COMMAND = 0xff;

	//========================================================================
	// Fields
	//========================================================================

	private final int result;

	//========================================================================
	// Constructor
	//========================================================================

	public RequestErrorException(int result)
	{
		// Codes without a name, including RESULT_SUCCESS, give a null exception message.
		super(resultToString(result));

		this.result = result;
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Gets the result value.
	 * 
	 * @return The result value.
	 */
	public int getResult()
	{
		return result;
	}

	/**
	 * Gets string representation of the exception.
	 * 
	 * @return The string representation.
	 */
	public String toString()
	{
		// Adds nothing to the inherited behaviour; the output is the class name plus the result
		// name, or just the class name when the message is null.
		return super.toString();
	}

	/**
	 * Gets the error code as a string.
	 * 
	 * @param value The numeric result value.
	 * @return The result value as a string.
	 */
	private static String resultToString(int value)
	{
		// Returns null for any value not listed, so callers formatting this string must allow for
		// null.
		switch (value)
		{
		case RESULT_INVALID_FORMAT:
			return "RESULT_INVALID_FORMAT";

		case RESULT_INVALID_ARGUMENTS:
			return "RESULT_INVALID_ARGUMENTS";

		case RESULT_ACCESS_DENIED:
			return "RESULT_ACCESS_DENIED";

		case RESULT_VERIFY_ERROR:
			return "RESULT_VERIFY_ERROR";

		case RESULT_INVALID_PROTECTION:
			return "RESULT_INVALID_PROTECTION";

		case RESULT_UNKNOWN_COMMAND:
			return "RESULT_UNKNOWN_COMMAND";
		}

		return null;
	}
}
