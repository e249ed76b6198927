import java.util.Arrays;

import local.avrdevice.AVRDevice;
import local.avrdevice.AVRDeviceVersionInfo;

/**
 * Example: connects to the board on the given port, prints each event, the version and the serial,
 * writes and reads back a few EEPROM bytes, and disconnects.
 */
public class AVRDeviceExample
{
	public static void main(String[] args) throws Exception
	{
		AVRDevice device = AVRDevice.Factory.newInstance(args.length > 0 ? args[0] : "/tmp/ttyAVR0");
		// Added before connect, so events sent while connecting are printed too.
		device.addDeviceListener(evt -> System.out.println("event: " + evt.getClass().getSimpleName()));
		device.connect();
		try
		{
			AVRDeviceVersionInfo version = device.queryDeviceVersion();
			System.out.printf("run mode 0x%02x, hardware 0x%08x, software 0x%08x%n",
				version.getRunMode(), version.getHardwareVersion(), version.getSoftwareVersion());
			System.out.println("serial: " + device.queryDeviceSerial());

			byte[] written = { 1, 2, 3, 4 };
			device.writeEeprom(0x10, written, 0, written.length);
			byte[] read = new byte[written.length];
			device.readEeprom(0x10, read, 0, read.length);
			System.out.println("EEPROM at 0x10: " + Arrays.toString(read));
		}
		finally
		{
			// In finally, so the port is closed even when a query or an EEPROM call throws.
			device.disconnect();
		}
	}
}
