package local.avrdevice;

/**
 * Event carrying one CAN frame seen on a bus. The fields are final, so an event never changes
 * after it is built.
 */
public class AVRDeviceCANMessageEvent extends AVRDeviceEvent
{
	//========================================================================
	// Constants
	//========================================================================

	public static final int DIRECTION_UPSTREAM = 0;
	/**
	 * Values that getDirection may return. The constructor stores any int without checking it
	 * against these constants.
	 */
	public static final int DIRECTION_DOWNSTREAM = 1;

	//========================================================================
	// Fields
	//========================================================================

	/**
	 * Bus id.
	 */
	private final int busId;

	/**
	 * Direction.
	 */
	private final int direction;

	/**
	 * CAN message.
	 */
	private final CANMessage message;

	/**
	 * Timestamp.
	 */
	private final int timestamp;

	//========================================================================
	// Constructor
	//========================================================================

	public AVRDeviceCANMessageEvent(
		Object source, int busId,
		int direction, CANMessage msg, int timestamp
	)
	{
		// EventObject rejects a null source, so the source must be non-null.
		super(source);

		this.busId = busId;
		this.direction = direction;
		// The message is stored as given, not copied; the event and its creator share the same
		// CANMessage object.
		this.message = msg;
		// Stored exactly as passed; no unit or epoch is applied here.
		this.timestamp = timestamp;
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Gets the bus id.
	 * 
	 * @return The bus id.
	 */
	public int getBusId()
	{
		return busId;
	}

	/**
	 * Gets the direction.
	 * 
	 * @return The direction.
	 */
	public int getDirection()
	{
		return direction;
	}

	/**
	 * Gets the message.
	 * 
	 * @return The message.
	 */
	public CANMessage getMessage()
	{
		return message;
	}

	/**
	 * Gets the timestamp.
	 * 
	 * @return The timestamp.
	 */
	public int getTimestamp()
	{
		return timestamp;
	}
}
