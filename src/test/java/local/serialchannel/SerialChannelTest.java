package local.serialchannel;

import static org.junit.Assert.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The frame rules of the channel, on a pair of pseudo-terminals whose far end the test writes.
 */
public class SerialChannelTest
{
	@Test
	public void frameWithBadChecksumIsDroppedAndReadingGoesOn() throws Exception
	{
		Path dir = Files.createTempDirectory("serial-channel");
		Path near = dir.resolve("near");
		Path far = dir.resolve("far");
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far).start();
		try
		{
			// socat creates the links a little after it starts.
			while (!Files.exists(far))
			{
				Thread.sleep(20);
			}
			SerialChannel channel = SerialChannel.Factory.newInstance(near.toString());
			channel.open();
			try (FileOutputStream out = new FileOutputStream(far.toFile()))
			{
				// start, length 1, interface 0x70, command 0, param, checksum: the first one is bad
				out.write(new byte[] { (byte) 0xa5, 1, 0, 0x70, 0, 0x11, 0x00 });
				// 0x42 is a stray byte to skip. The first frame's correct checksum would be
				// 0x01^0x70^0x11 = 0x60.
				out.write(new byte[] { 0x42, (byte) 0xa5, 1, 0, 0x70, 0, 0x22, 0x71 ^ 0x22 });
			}
			// This is the second frame, since the first is dropped.
			SerialPacket packet = channel.receivePacket();
			assertEquals(0x70, packet.getDeviceInterface());
			assertEquals(0x22, packet.getParamsAsByteBuffer().get());
			channel.close();
		}
		finally
		{
			socat.destroy();
		}
	}
}
