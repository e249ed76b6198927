/*
 * Runs each device job through AVRDevice.Factory against a fresh StandInBoard process on its own
 * pseudo-terminal, then checks the results, the events and what the board prints on standard
 * error. Before each test, connect creates the board and device, registers a listener that queues
 * every event, and waits for the first run mode report. After each test, disconnect closes the
 * device before killing the board. Tests that use loader commands first reset the board into
 * loader mode.
 */
package local.avrdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import local.serialchannel.SerialChannelException;

/**
 * The device jobs, through AVRDevice.Factory, against the stand-in board.
 */
public class AVRDeviceTest
{
	protected StandInBoard board;
	protected AVRDevice device;
	protected final BlockingQueue<AVRDeviceEvent> events = new LinkedBlockingQueue<AVRDeviceEvent>();
	/**
	 * Kept as one field so that removeDeviceListener gets the very reference that was added.
	 */
	private final AVRDeviceListener listener = events::add;

	@Before
	public void connect() throws Exception
	{
		board = new StandInBoard("AB12CD34");
		device = AVRDevice.Factory.newInstance(board.port);
		device.addDeviceListener(listener);
		device.connect();
		// The first event after connecting must be a normal run mode report, or setup fails.
		assertEquals(AVRDeviceRunModeEvent.MODE_NORMAL, nextRunMode());
	}

	@After
	public void disconnect() throws Exception
	{
		try
		{
			// The board is killed in finally, so its process ends even when disconnecting throws.
			device.disconnect();
		}
		finally
		{
			board.close();
		}
	}

	protected AVRDeviceEvent nextEvent() throws InterruptedException
	{
		// Null after two seconds without an event; callers that cast or use the result then fail.
		return events.poll(2, TimeUnit.SECONDS);
	}

	private int nextRunMode() throws InterruptedException
	{
		return ((AVRDeviceRunModeEvent) nextEvent()).getRunMode();
	}

	private void enterLoader() throws Exception
	{
		device.resetDevice();
		// The board answers a reset by switching to loader mode and sends the run mode packet
		// after its reply.
		assertEquals(AVRDeviceRunModeEvent.MODE_LOADER, nextRunMode());
	}

	@Test
	public void disconnectEndsTheDeviceCalls() throws Exception
	{
		device.disconnect();
		// Once disconnected, requests fail, and a second connect works again with a fresh normal
		// mode report.
		assertThrows(SerialChannelException.class, () -> device.queryDeviceVersion());
		device.connect();
		assertEquals(AVRDeviceRunModeEvent.MODE_NORMAL, nextRunMode());
	}

	@Test
	public void queriesVersion() throws Exception
	{
		AVRDeviceVersionInfo version = device.queryDeviceVersion();
		assertEquals(AVRDeviceRunModeEvent.MODE_NORMAL, version.getRunMode());
		assertEquals(0x0100, version.getHardwareVersion());
		assertEquals(0x0203, version.getSoftwareVersion());
	}

	@Test
	public void queriesSerialAndBlankSerialAsNull() throws Exception
	{
		assertEquals("AB12CD34", device.queryDeviceSerial());
		try (StandInBoard blank = new StandInBoard())
		{
			AVRDevice other = AVRDevice.Factory.newInstance(blank.port);
			other.connect();
			// A board started without a serial has eight 0xff bytes, which the device is expected
			// to report as null.
			assertNull(other.queryDeviceSerial());
			other.disconnect();
		}
	}

	@Test
	public void writesAndReadsEepromInChunks() throws Exception
	{
		byte[] data = new byte[25];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) (i * 7);
		}
		device.writeEeprom(0x100, data, 0, data.length);
		byte[] read = new byte[27];
		// Reading 26 bytes from 0xff into offset 1 covers one byte before the written range, which
		// keeps its initial 0xff; read[0] is left untouched.
		device.readEeprom(0xff, read, 1, 26);
		assertEquals((byte) 0xff, read[1]);
		assertArrayEquals(data, Arrays.copyOfRange(read, 2, 27));
	}

	@Test
	public void eepromPastItsEndIsInvalidArguments() throws Exception
	{
		RequestErrorException e = assertThrows(RequestErrorException.class,
			() -> device.readEeprom(4090, new byte[10], 0, 10));
		assertEquals(RequestErrorException.RESULT_INVALID_ARGUMENTS, e.getResult());
	}

	@Test
	public void testOutputsSetsMaskedBits() throws Exception
	{
		device.testOutputs((short) 0x00ff, (short) 0x1234);
		// Only masked bits change: (0 & ~0x00ff) | (0x1234 & 0x00ff) = 0x0034, then (0x0034 &
		// 0x00ff) | (0xabcd & 0xff00) = 0xab34.
		assertEquals("avr-device: outputs 0x0034", board.nextErrorLine());
		device.testOutputs((short) 0xff00, (short) 0xabcd);
		assertEquals("avr-device: outputs 0xab34", board.nextErrorLine());
	}

	@Test
	public void resetEntersLoaderAndBootLeavesIt() throws Exception
	{
		enterLoader();
		assertEquals(AVRDeviceRunModeEvent.MODE_LOADER, device.queryDeviceVersion().getRunMode());
		device.bootloaderBoot();
		assertEquals(AVRDeviceRunModeEvent.MODE_NORMAL, nextRunMode());
	}

	@Test
	public void removedListenerGetsNoEvents() throws Exception
	{
		device.removeDeviceListener(listener);
		// The reset would otherwise produce a loader run mode event.
		device.resetDevice();
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void listenerMayRemoveItselfWhenNotified() throws Exception
	{
		device.addDeviceListener(new AVRDeviceListener()
		{
			@Override
			public void deviceEventReceived(final AVRDeviceEvent event)
			{
				// Removal happens during notification; the queuing listener must still get the
				// later normal mode event.
				device.removeDeviceListener(this);
			}
		});
		enterLoader();
		device.bootloaderBoot();
		assertEquals(AVRDeviceRunModeEvent.MODE_NORMAL, nextRunMode());
	}

	@Test
	public void bootloaderCommandOutsideLoaderIsDenied() throws Exception
	{
		// The board denies loader commands while its run mode is normal.
		RequestErrorException e = assertThrows(RequestErrorException.class, () -> device.bootloaderReadLockFuse());
		assertEquals(RequestErrorException.RESULT_ACCESS_DENIED, e.getResult());
	}

	@Test
	public void writesAndReadsPageBuffer() throws Exception
	{
		enterLoader();
		device.bootloaderWriteBuffer(0x10, new byte[] { 9, 8, 7, 6 }, 1, 3);
		// The page buffer starts filled with 0xff, so the bytes around the three written ones at
		// 0x10 to 0x12 read back as 0xff.
		assertArrayEquals(new byte[] { (byte) 0xff, 8, 7, 6, (byte) 0xff }, device.bootloaderReadBuffer(0x0f, 5));
	}

	@Test
	public void erasesWritesAndReadsFlashPage() throws Exception
	{
		enterLoader();
		byte[] page = new byte[256];
		Arrays.fill(page, (byte) 0x5a);
		device.bootloaderWriteBuffer(0, page, 0, page.length);
		device.bootloaderWritePage(1, 2);
		// Zeroing the buffer before reading the page back proves the bytes come from the page, not
		// from the buffer.
		device.bootloaderWriteBuffer(0, new byte[256], 0, 256);
		device.bootloaderReadPage(1, 2);
		// The board's read length is a single byte, so 255 is the most one read returns.
		assertArrayEquals(Arrays.copyOf(page, 255), device.bootloaderReadBuffer(0, 255));
		device.bootloaderErasePage(1, 2);
		device.bootloaderReadPage(1, 2);
		// Erasing fills the page with 0xff again.
		assertEquals((byte) 0xff, device.bootloaderReadBuffer(0, 255)[100]);
	}

	@Test
	public void readsFusesAndProgramsLock() throws Exception
	{
		enterLoader();
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xe2, (byte) 0xd9 }, device.bootloaderReadLockFuse());
		device.bootloaderProgramLock((byte) 0xfc);
		// The board ANDs the new lock bits into the old ones: 0xff & 0xfc = 0xfc.
		assertEquals((byte) 0xfc, device.bootloaderReadLockFuse()[0]);
	}

	@Test
	public void setsAndReadsCanFlags() throws Exception
	{
		device.setCanMonitorRx(true);
		device.setFilterActive(true);
		assertEquals(Arrays.asList(true, false, true),
			Arrays.asList(device.getCanMonitorRx(), device.getCanMonitorTx(), device.getFilterActive()));
		device.setCanMonitorRx(false);
		device.setCanMonitorTx(true);
		assertEquals(Arrays.asList(false, true, true),
			Arrays.asList(device.getCanMonitorRx(), device.getCanMonitorTx(), device.getFilterActive()));
	}

	@Test
	public void writesAndReadsFilter() throws Exception
	{
		device.writeFilter(15, new CANFilterItem(0x1abcdef, true, false, true, true));
		// Index 15 is the last of the board's 16 filters.
		assertEquals("CANFilterItem{id=0x1abcdef,enabled=1,reject=0,rtr=1,ide=1}", device.readFilter(15).toString());
	}

	@Test
	public void filterPastTheTableIsInvalidArguments() throws Exception
	{
		RequestErrorException e = assertThrows(RequestErrorException.class, () -> device.readFilter(16));
		assertEquals(RequestErrorException.RESULT_INVALID_ARGUMENTS, e.getResult());
	}

	private AVRDeviceCANMessageEvent nextMessageEvent(int busId, int direction) throws InterruptedException
	{
		AVRDeviceCANMessageEvent event = (AVRDeviceCANMessageEvent) nextEvent();
		assertEquals(busId, event.getBusId());
		assertEquals(direction, event.getDirection());
		return event;
	}

	@Test
	public void sentFramesArriveOnTheOtherBusAndAreMonitored() throws Exception
	{
		device.setCanMonitorRx(true);
		device.sendMessage(0, new CANMessage(0x7ff, 0, new byte[] { 1, 2, 3 }), 0);
		assertEquals("CANMessage{id=0x7ff,flags=0x00,dlc=3,data=[0x01,0x02,0x03]}",
			nextMessageEvent(1, AVRDeviceCANMessageEvent.DIRECTION_UPSTREAM).getMessage().toString());

		device.setCanMonitorTx(true);
		byte[] data = { (byte) 0xff, 0, 0x7f, 4, 5, 6, 7, 8 };
		// With both monitors on, the board queues the downstream event on bus 0 ahead of the
		// upstream one on bus 1, which is the order read below.
		device.sendMessage(0, new CANMessage(0x1abcdef, CANMessage.FLAG_EXT, data), 0);
		CANMessage sent = nextMessageEvent(0, AVRDeviceCANMessageEvent.DIRECTION_DOWNSTREAM).getMessage();
		CANMessage arrived = nextMessageEvent(1, AVRDeviceCANMessageEvent.DIRECTION_UPSTREAM).getMessage();
		for (CANMessage message : new CANMessage[] { sent, arrived })
		{
			assertEquals(0x1abcdef, message.getId());
			assertEquals(CANMessage.FLAG_EXT, message.getFlags());
			assertArrayEquals(data, message.getMessage());
		}
	}

	@Test
	public void activeFiltersDropRejectedAndUnmatchedFrames() throws Exception
	{
		device.setCanMonitorRx(true);
		device.setFilterActive(true);
		// The first enabled matching filter decides: filter 0 rejects 0x100, so filter 1 is never
		// reached; 0x300 matches no filter and is dropped, which leaves only 0x200.
		device.writeFilter(0, new CANFilterItem(0x100, true, true, false, false));
		device.writeFilter(1, new CANFilterItem(0x100, true, false, false, false));
		device.writeFilter(2, new CANFilterItem(0x200, true, false, false, false));
		device.sendMessage(0, new CANMessage(0x100, 0, new byte[] { 1 }), 0);
		device.sendMessage(0, new CANMessage(0x300, 0, new byte[] { 2 }), 0);
		device.sendMessage(0, new CANMessage(0x200, 0, new byte[] { 3 }), 0);
		assertEquals(0x200, nextMessageEvent(1, AVRDeviceCANMessageEvent.DIRECTION_UPSTREAM).getMessage().getId());
	}

	@Test
	public void modemLinesOfPseudoTerminalFail() throws Exception
	{
		// Setting the modem lines fails on a pseudo-terminal, and the channel turns that into a
		// SerialChannelException.
		assertThrows(SerialChannelException.class, () -> device.setModeLines(true, false));
	}

	@Test
	public void noReplyInTimeIsChannelError() throws Exception
	{
		// SIGSTOP freezes the board, so the request waits out its timeout and fails with the
		// channel's no reply message.
		board.signal("STOP");
		try
		{
			SerialChannelException e = assertThrows(SerialChannelException.class, () -> device.queryDeviceVersion());
			assertTrue(e.getMessage().contains("No reply"));
		}
		finally
		{
			// CONT lets the board run again before the device is disconnected.
			board.signal("CONT");
		}
	}
}
