package local.serialchannel;

/**
 * Request and packet channel to a device on a serial port. Requests are answered by replies;
 * every other packet the device sends is read with receivePacket.
 */
public interface SerialChannel
{
	//========================================================================
	// Port operations
	//========================================================================

	/**
	 * Opens the port.
	 * 
	 * @throws SerialChannelException
	 */
	public void open() throws SerialChannelException;

	/**
	 * Closes the port. A blocked or later receivePacket then throws.
	 * 
	 * @throws SerialChannelException
	 */
	public void close() throws SerialChannelException;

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
	// Device operations
	//========================================================================

	/**
	 * Sends the wakeup to the device.
	 * 
	 * @throws SerialChannelException
	 */
	public void sendWakeup() throws SerialChannelException;

	/**
	 * Sends a request and waits for its reply.
	 * 
	 * @param request The request.
	 * @param timeout The time to wait for the reply, in milliseconds.
	 * @return The reply.
	 * @throws SerialChannelException When no reply comes in time.
	 * @throws InterruptedException
	 */
	public SerialReply executeRequest(SerialRequest request, int timeout)
		throws SerialChannelException, InterruptedException;

	/**
	 * Waits for the next packet that is not a reply.
	 * 
	 * @return The packet.
	 * @throws SerialChannelException When the port is closed.
	 * @throws InterruptedException
	 */
	public SerialPacket receivePacket()
		throws SerialChannelException, InterruptedException;

	//========================================================================
	// Factory
	//========================================================================

	public static class Factory
	{
		/**
		 * Creates a new instance.
		 * 
		 * @param name The serial port name.
		 * @return The newly created object, not yet open.
		 */
		public static SerialChannel newInstance(String name)
		{
			// The channel starts closed. Until open() runs there is no port, so writes, requests
			// and setModeLines throw, and receivePacket reports the port as closed.
			return new SerialChannelImpl(name);
		}

		/**
		 * Never instantiated; the class only holds newInstance.
		 */
		private Factory()
		{
		}
	}
}
