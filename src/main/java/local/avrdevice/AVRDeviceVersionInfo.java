package local.avrdevice;

/**
 * Device version information
 */
public class AVRDeviceVersionInfo
{
	//========================================================================
	// Fields
	//========================================================================

	/**
	 * Run mode
	 */
	private final int runMode;

	/**
	 * Hardware version
	 */
	private final int hardwareVersion;

	/**
	 * Software version
	 */
	private final int softwareVersion;

	//========================================================================
	// Constructor
	//========================================================================

	public AVRDeviceVersionInfo(int runMode, int hw, int sw)
	{
		// Values are stored as given. Run mode may be compared with the AVRDeviceRunModeEvent mode
		// constants, but nothing here enforces that.
		this.runMode = runMode;
		this.hardwareVersion = hw;
		this.softwareVersion = sw;
	}

	//========================================================================
	// Methods
	//========================================================================

	/**
	 * Gets the hardware version.
	 * 
	 * @return The hardware version.
	 */
	public int getHardwareVersion()
	{
		return hardwareVersion;
	}

	/**
	 * Gets the run mode.
	 * 
	 * @return The run mode.
	 */
	public int getRunMode()
	{
		return runMode;
	}

	/**
	 * Gets the software version
	 * 
	 * @return The software version.
	 */
	public int getSoftwareVersion()
	{
		return softwareVersion;
	}
}
