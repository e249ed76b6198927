/*
 * Device event that reports a run mode, fixed at construction and read back through getRunMode.
 */
package local.avrdevice;

public class AVRDeviceRunModeEvent extends AVRDeviceEvent
{
	//========================================================================
	// Constants
	//========================================================================

	public static final int MODE_NORMAL = 0x00;
	/**
	 * MODE_NORMAL and MODE_LOADER are the two named values that getRunMode() results can be
	 * compared against.
	 */
	public static final int MODE_LOADER = 0xff;

	//========================================================================
	// Fields
	//========================================================================

	/**
	 * Run mode.
	 */
	private final int runMode;

	//========================================================================
	// Constructor
	//========================================================================

	public AVRDeviceRunModeEvent(Object source, int runMode)
	{
		super(source);

		// Any int is stored as given; nothing checks it against the two constants, so other values
		// pass through unchanged.
		this.runMode = runMode;
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Gets the run mode.
	 * 
	 * @return The run mode.
	 */
	public int getRunMode()
	{
		return runMode;
	}
}
