package local.avrdevice;

/**
 * CAN filter item
 */
public class CANFilterItem
{
	//========================================================================
	// Fields
	//========================================================================

	/**
	 * Id
	 */
	private final int id;

	/**
	 * Enabled flag
	 */
	private final boolean enabled;

	/**
	 * Reject flag
	 */
	private final boolean reject;

	/**
	 * RTR flag
	 */
	private final boolean rtr;

	/**
	 * Extended id flag
	 */
	private final boolean ide;

	//========================================================================
	// Constructor
	//========================================================================

	public CANFilterItem(
		int id, boolean enabled, boolean reject, boolean rtr, boolean ide)
	{
		// No range check on id. The same field can hold an 11-bit or 29-bit id, and ide tells
		// which one is meant.
		this.id = id;
		this.enabled = enabled;
		this.reject = reject;
		this.rtr = rtr;
		this.ide = ide;
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Gets the enabled flag.
	 * 
	 * @return The flag.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Gets the extended id flag
	 * 
	 * @return The flag.
	 */
	public boolean isIde()
	{
		return ide;
	}

	/**
	 * Gets the reject flag.
	 * 
	 * @return The flag.
	 */
	public boolean isReject()
	{
		return reject;
	}

	/**
	 * Gets the RTR flag.
	 * 
	 * @return The flag.
	 */
	public boolean isRtr()
	{
		return rtr;
	}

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
	 * Gets human readable text representation.
	 * 
	 * @return The text.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(120);

		sb.append("CANFilterItem{");

		// %03x is a minimum width, not a limit. Id 0x1A prints as 0x01a, while an extended id such
		// as 0x1ABCDEF prints in full.
		sb.append(String.format("id=0x%03x", id));
		sb.append(',');

		// Flags print as 0 or 1 to keep the output compact.
		sb.append(String.format("enabled=%d", enabled ? 1 : 0));
		sb.append(',');

		sb.append(String.format("reject=%d", reject ? 1 : 0));
		sb.append(',');

		sb.append(String.format("rtr=%d", rtr ? 1 : 0));
		sb.append(',');

		sb.append(String.format("ide=%d", ide ? 1 : 0));

		sb.append('}');

		return sb.toString();
	}
}
