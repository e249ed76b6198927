package local.avrdevice;

import local.avrdevice.impl.AVRDeviceFactory;
import local.serialchannel.SerialChannelException;

/**
 * Device interface over a serial channel. Every device call throws SerialChannelException, and
 * RequestErrorException is a subtype of it, so one catch handles both transport failures and error
 * results. Listener add and remove are the only methods that do not throw.
 */
public interface AVRDevice
{
	//========================================================================
	// General device operations
	//========================================================================

	/**
	 * Connects to the device.
	 * 
	 * @throws SerialChannelException
	 */
	public void connect() throws SerialChannelException;

	/**
	 * Disconnects from the device.
	 * 
	 * @throws SerialChannelException
	 */
	public void disconnect() throws SerialChannelException;

	/**
	 * Resets the device.
	 * 
	 * @throws SerialChannelException
	 */
	public void resetDevice() throws SerialChannelException;

	/**
	 * Queries the version of the device.
	 * 
	 * @return The version of the device.
	 * @throws SerialChannelException
	 */
	public AVRDeviceVersionInfo queryDeviceVersion() throws SerialChannelException;

	/**
	 * Queries the serial of the device.
	 * 
	 * @return The serial of the device.
	 * @throws SerialChannelException
	 */
	public String queryDeviceSerial() throws SerialChannelException;

	/**
	 * Reads from the EEPROM.
	 * 
	 * @param address The address in the EEPROM.
	 * @param buffer The buffer to store the read data in.
	 * @param offset The start offset in the buffer.
	 * @param length The length to read.
	 * @throws SerialChannelException
	 */
	public void readEeprom(
		int address, byte[] buffer, int offset, int length
	) throws SerialChannelException;

	/**
	 * Writes to the EEPROM.
	 * 
	 * @param address The address in the EEPROM.
	 * @param buffer The buffer holding the data to be written.
	 * @param offset The start offset in the buffer.
	 * @param length The length to write.
	 * @throws SerialChannelException
	 */
	public void writeEeprom(
		int address, byte[] buffer, int offset, int length
	) throws SerialChannelException;

	//========================================================================
	// CAN operations
	//========================================================================

	/**
	 * Sends a CAN message.
	 * 
	 * @param bus_id The bus id.
	 * @param message The message to be sent.
	 * @param flags The send flags; only bit 0x10 is used.
	 * @throws SerialChannelException
	 */
	public void sendMessage(int bus_id, CANMessage message, int flags)
		throws SerialChannelException;

	/**
	 * Gets CAN receive monitor state.
	 * 
	 * @return The current state.
	 * @throws SerialChannelException
	 */
	public boolean getCanMonitorRx() throws SerialChannelException;

	/**
	 * Sets CAN receive monitor state.
	 * 
	 * @param enable The new state.
	 * @throws SerialChannelException
	 */
	public void setCanMonitorRx(boolean enable) throws SerialChannelException;

	/**
	 * Gets CAN transmit monitor state.
	 * 
	 * @return The current state.
	 * @throws SerialChannelException
	 */
	public boolean getCanMonitorTx() throws SerialChannelException;

	/**
	 * Sets CAN transmit monitor state.
	 * 
	 * @param enable The new state.
	 * @throws SerialChannelException
	 */
	public void setCanMonitorTx(boolean enable) throws SerialChannelException;

	/**
	 * Gets the filter state.
	 * 
	 * @return The current state.
	 * @throws SerialChannelException
	 */
	public boolean getFilterActive() throws SerialChannelException;

	/**
	 * Sets the filter state.
	 * 
	 * @param enable The new state.
	 * @throws SerialChannelException
	 */
	public void setFilterActive(boolean enable) throws SerialChannelException;

	/**
	 * Reads a filter.
	 * 
	 * @param index The filter index.
	 * @return The filter content.
	 * @throws SerialChannelException
	 */
	public CANFilterItem readFilter(int index) throws SerialChannelException;

	/**
	 * Writes a filter.
	 * 
	 * @param index The filter index.
	 * @param filter The filter content.
	 * @throws SerialChannelException
	 */
	public void writeFilter(int index, CANFilterItem filter)
		throws SerialChannelException;

	//========================================================================
	// Testing operations
	//========================================================================

	/**
	 * Tests the output ports.
	 * 
	 * @param mask The output mask.
	 * @param value The value to be output.
	 * @throws SerialChannelException
	 */
	public void testOutputs(short mask, short value)
		throws SerialChannelException;

	//========================================================================
	// Bootloader operations
	//========================================================================

	/**
	 * Writes the flashing buffer (bootloader).
	 * 
	 * @param address The address in the buffer.
	 * @param buffer The buffer with the data to be written.
	 * @param offset The start offset in the buffer.
	 * @param length The length to write.
	 * @throws SerialChannelException
	 */
	public void bootloaderWriteBuffer(
		int address, byte[] buffer, int offset, int length
	) throws SerialChannelException;

	/**
	 * Reads the flashing buffer (bootloader).
	 * 
	 * @param address The address in the buffer.
	 * @param length The length to read.
	 * @return The data.
	 * @throws SerialChannelException
	 */
	public byte[] bootloaderReadBuffer(int address, int length)
		throws SerialChannelException;

	/**
	 * Erases the flash ROM page.
	 * 
	 * @param addressSpace The address space of the page: 1 flash, 2 EEPROM.
	 * @param page The number of the page to erase.
	 * @throws SerialChannelException
	 */
	public void bootloaderErasePage(int addressSpace, int page)
		throws SerialChannelException;

	/**
	 * Writes the flash ROM page.
	 * 
	 * @param addressSpace The address space of the page: 1 flash, 2 EEPROM.
	 * @param page The number of the page to write.
	 * @throws SerialChannelException
	 */
	public void bootloaderWritePage(int addressSpace, int page)
		throws SerialChannelException;

	/**
	 * Reads the flash ROM page.
	 * 
	 * @param addressSpace The address space of the page: 1 flash, 2 EEPROM.
	 * @param page The number of the page to read.
	 * @throws SerialChannelException
	 */
	public void bootloaderReadPage(int addressSpace, int page)
		throws SerialChannelException;

	/**
	 * Reads the lock fuse.
	 * 
	 * @return The lock fuse bytes.
	 * @throws SerialChannelException
	 */
	public byte[] bootloaderReadLockFuse() throws SerialChannelException;

	/**
	 * Programs the lock byte.
	 * 
	 * @param data The value.
	 * @throws SerialChannelException
	 */
	public void bootloaderProgramLock(byte data)
		throws SerialChannelException;

	/**
	 * Starts the application.
	 * 
	 * @throws SerialChannelException
	 */
	public void bootloaderBoot() throws SerialChannelException;

	//========================================================================
	// Serial operations
	//========================================================================

	/**
	 * Sets the modem status lines.
	 * 
	 * @param dtr DTR line state.
	 * @param rts RTS line state.
	 * @throws SerialChannelException
	 */
	public void setModeLines(boolean dtr, boolean rts)
		throws SerialChannelException;

	//========================================================================
	// Listener operations
	//========================================================================

	/**
	 * Adds a device listener.
	 * 
	 * @param listener The listener.
	 */
	public void addDeviceListener(AVRDeviceListener listener);

	/**
	 * Removes a device listener.
	 * 
	 * @param listener The listener.
	 */
	public void removeDeviceListener(AVRDeviceListener listener);

	//========================================================================
	// Factory
	//========================================================================

	public static class Factory
	{
		/**
		 * Creates a new instance.
		 * 
		 * @param name The serial port name.
		 * @return The newly created object.
		 */
		public static AVRDevice newInstance(String name)
		{
			// Thin delegate so callers depend only on the interface. Each call builds a new device
			// for the named port and shares nothing with earlier calls.
			return AVRDeviceFactory.newInstance(name);
		}

		/**
		 * Private so the holder class cannot be instantiated; only the static method is meant to
		 * be used.
		 */
		private Factory()
		{
		}
	}
}
