package local.avrdevice;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CAN frame holding id, flag bits and a data payload whose length is the DLC. The class does not
 * enforce the 0 to 8 byte limit.
 */
public class CANMessage
{
	//========================================================================
	// Constants
	//========================================================================

	public static final int FLAG_RTR = 0x40;
	/**
	 * Bit masks to test against getFlags; a frame may set both bits.
	 */
	public static final int FLAG_EXT = 0x80;

	//========================================================================
	// Fields
	//========================================================================

	/**
	 * Id
	 */
	private final int id;

	/**
	 * Flags
	 */
	private final int flags;

	/**
	 * Data
	 */
	private final byte[] data;

	//========================================================================
	// Constructor
	//========================================================================

	public CANMessage(int id, int flags, byte[] data)
	{
		this.id = id;
		this.flags = flags;
		// The array is kept by reference, so later changes by the caller show through this
		// message.
		this.data = data;
	}

	public CANMessage(int id, int flags, ByteBuffer data, int size)
	{
		this.id = id;
		this.flags = flags;
		// A size larger than the buffer's remaining bytes makes get throw
		// BufferUnderflowException. On success the buffer's position moves forward by size.
		this.data = new byte[size];
		data.get(this.data);
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Gets the id.
	 * 
	 * @return The id.
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Gets the flags.
	 * 
	 * @return The flags.
	 */
	public int getFlags()
	{
		return flags;
	}

	/**
	 * Gets the length.
	 * 
	 * @return The length.
	 */
	public int getLength()
	{
		return data.length;
	}

	/**
	 * Gets a message byte.
	 * 
	 * @return The message byte.
	 */
	public int getMessageByte(int index)
	{
		// Returned as a signed byte widened to int, so 0xFF comes back as -1. Mask the result with
		// 0xff to get 0 to 255.
		return data[index];
	}

	/**
	 * Gets a copy of the message.
	 * 
	 * @return The copied message.
	 */
	public byte[] getMessage()
	{
		// Defensive copy; changing the returned array does not change the message.
		return Arrays.copyOf(data, data.length);
	}

	/**
	 * Gets a read only byte buffer of the message.
	 * 
	 * @return The buffer.
	 */
	public ByteBuffer getMessageAsByteBuffer()
	{
		// No copy is made; the read-only view still shows the backing array if the caller that
		// built the message changes it.
		return ByteBuffer.wrap(data).asReadOnlyBuffer();
	}

	/**
	 * Gets human readable text representation.
	 * 
	 * @return The text.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(120);

		sb.append("CANMessage{");

		sb.append(String.format("id=0x%03x", id));
		sb.append(',');

		sb.append(String.format("flags=0x%02x", flags));
		sb.append(',');

		sb.append(String.format("dlc=%d", data.length));
		sb.append(',');

		sb.append("data=[");
		for (int index = 0; index < data.length; index++)
		{
			if (index > 0) sb.append(',');
			// Masking with 0xff prints the unsigned value. Without it, byte -1 would format as
			// 0xffffffff.
			sb.append(String.format("0x%02x", data[index] & 0xff));
		}
		sb.append(']');

		sb.append('}');

		return sb.toString();
	}
}
