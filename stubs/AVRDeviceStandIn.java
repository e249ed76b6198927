/*
 * Stand-in for the AVR board. The board is a device and is not rebuilt here: this program only
 * speaks its frames on standard input and output, so that the library can be run and tested
 * without one. avr-device.sh puts it behind a pseudo-terminal. Every answer is computed from what
 * it is sent. The frame format is the one described in local.serialchannel.SerialChannelImpl.
 *
 * Run: java stubs/AVRDeviceStandIn.java [SERIAL]   (SERIAL: eight characters, else eight 0xff bytes)
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AVRDeviceStandIn
{
	private static final int PACKET_START = 0xa5;
	private static final int REPLY_START = 0xa6;
	private static final int WAKEUP = 0x55;

	private static final int INTERFACE_DEVICE = 0x70;

	private static final int MODE_NORMAL = 0x00;
	private static final int MODE_LOADER = 0xff;

	private static final int RESULT_SUCCESS = 0x00;
	private static final int RESULT_INVALID_ARGUMENTS = 0x02;
	private static final int RESULT_ACCESS_DENIED = 0x03;
	private static final int RESULT_UNKNOWN_COMMAND = 0xff;

	private static final int HARDWARE_VERSION = 0x0100;
	private static final int SOFTWARE_VERSION = 0x0203;

	private static final int PAGE_SIZE = 256;
	private static final int FLASH_PAGES = 4;
	private static final int EEPROM_SIZE = 4096;
	private static final int FILTERS = 16;

	private static final int FLAG_RTR = 0x40;
	private static final int FLAG_EXT = 0x80;

	private final DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
	private final OutputStream out = new BufferedOutputStream(System.out);
	private final ByteArrayOutputStream afterReply = new ByteArrayOutputStream();
	private final long startMillis = System.currentTimeMillis();

	private final byte[] serial;
	private final byte[] eeprom = filled(EEPROM_SIZE);
	private final byte[] flash = filled(FLASH_PAGES * PAGE_SIZE);
	private final byte[] pageBuffer = filled(PAGE_SIZE);
	private int runMode = MODE_NORMAL;
	private int outputs;
	private int lock = 0xff;
	private final int lowFuse = 0xe2;
	private final int highFuse = 0xd9;
	// CAN monitor RX, CAN monitor TX, filter active
	private final boolean[] flags = new boolean[3];
	// id (four bytes, little-endian), enabled, reject, rtr, ide
	private final byte[][] filters = new byte[FILTERS][8];

	private AVRDeviceStandIn(byte[] serial)
	{
		this.serial = serial;
	}

	public static void main(String[] args) throws IOException
	{
		byte[] serial = filled(8);
		if (args.length > 0)
		{
			byte[] given = args[0].getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(given, 0, serial, 0, Math.min(8, given.length));
		}
		System.err.println("avr-device: ready");
		try
		{
			new AVRDeviceStandIn(serial).run();
		}
		catch (EOFException e)
		{
			// the line is closed
		}
	}

	private static byte[] filled(int size)
	{
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 0xff);
		return bytes;
	}

	private void run() throws IOException
	{
		while (true)
		{
			int start = in.readUnsignedByte();
			if (start == WAKEUP)
			{
				out.write(runModeFrame());
				out.flush();
				continue;
			}
			if (start != PACKET_START)
			{
				continue;
			}
			int[] header = new int[4]; // length (two bytes), interface, command
			int checksum = 0;
			for (int i = 0; i < header.length; i++)
			{
				header[i] = in.readUnsignedByte();
				checksum ^= header[i];
			}
			byte[] params = new byte[header[0] | (header[1] << 8)];
			in.readFully(params);
			for (byte b : params)
			{
				checksum ^= b & 0xff;
			}
			if (in.readUnsignedByte() != checksum)
			{
				continue;
			}
			ByteBuffer reply = ByteBuffer.allocate(PAGE_SIZE + 16).order(ByteOrder.LITTLE_ENDIAN);
			ByteBuffer request = ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN);
			int result = header[2] == INTERFACE_DEVICE
				? deviceRequest(header[3], request, reply)
				: busRequest(header[2], header[3], request);
			reply.flip();
			// packets that the request causes follow its reply
			out.write(frame(REPLY_START, header[2], header[3], result, reply));
			afterReply.writeTo(out);
			afterReply.reset();
			out.flush();
		}
	}

	/**
	 * Carries out a request to the board itself and writes the reply params.
	 */
	private int deviceRequest(int command, ByteBuffer params, ByteBuffer reply)
	{
		if (command >= 0x80 && command <= 0x86 && runMode != MODE_LOADER)
		{
			return RESULT_ACCESS_DENIED;
		}
		switch (command)
		{
		case 0x00: // GET_VERSION
			reply.put((byte) runMode).putInt(HARDWARE_VERSION).putInt(SOFTWARE_VERSION);
			return RESULT_SUCCESS;

		case 0x01: // GET_SERIAL
			reply.put(serial);
			return RESULT_SUCCESS;

		case 0x02: // READ_SETTINGS: size, address
		case 0x03: // WRITE_SETTINGS: size, address, data
		{
			int size = params.get() & 0xff;
			int address = params.getShort() & 0xffff;
			if (address + size > EEPROM_SIZE)
			{
				return RESULT_INVALID_ARGUMENTS;
			}
			if (command == 0x02)
			{
				reply.put((byte) size).put(eeprom, address, size);
			}
			else
			{
				params.get(eeprom, address, size);
			}
			return RESULT_SUCCESS;
		}

		case 0x20: // GET_FLAG: flag
		case 0x21: // SET_FLAG: flag, state
		{
			int flag = params.get() & 0xff;
			if (flag >= flags.length)
			{
				return RESULT_INVALID_ARGUMENTS;
			}
			if (command == 0x21)
			{
				flags[flag] = params.get() != 0;
			}
			reply.put((byte) (flags[flag] ? 1 : 0));
			return RESULT_SUCCESS;
		}

		case 0x22: // READ_FILTER: index
		case 0x23: // WRITE_FILTER: index, id, enabled, reject, rtr, ide
		{
			int index = params.get() & 0xff;
			if (index >= FILTERS)
			{
				return RESULT_INVALID_ARGUMENTS;
			}
			if (command == 0x23)
			{
				params.get(filters[index]);
			}
			reply.put(filters[index]);
			return RESULT_SUCCESS;
		}

		case 0x10: // TEST: 0, mask, value
		{
			params.get();
			int mask = params.getShort() & 0xffff;
			int value = params.getShort() & 0xffff;
			outputs = (outputs & ~mask) | (value & mask);
			System.err.println(String.format("avr-device: outputs 0x%04x", outputs));
			return RESULT_SUCCESS;
		}

		case 0x80: // WRITE_BUFFER: address, data
		{
			int address = params.get() & 0xff;
			if (address + params.remaining() > PAGE_SIZE)
			{
				return RESULT_INVALID_ARGUMENTS;
			}
			params.get(pageBuffer, address, params.remaining());
			return RESULT_SUCCESS;
		}

		case 0x81: // READ_BUFFER: address, length
		{
			int address = params.get() & 0xff;
			int length = params.get() & 0xff;
			if (address + length > PAGE_SIZE)
			{
				return RESULT_INVALID_ARGUMENTS;
			}
			reply.put((byte) address).put(pageBuffer, address, length);
			return RESULT_SUCCESS;
		}

		case 0x82: // ERASE_PAGE: address space, page
		case 0x83: // WRITE_PAGE
		case 0x84: // READ_PAGE
		{
			int space = params.get() & 0xff;
			int page = params.getShort() & 0xffff;
			byte[] memory = space == 1 ? flash : space == 2 ? eeprom : null;
			if (memory == null || (page + 1) * PAGE_SIZE > memory.length)
			{
				return RESULT_INVALID_ARGUMENTS;
			}
			if (command == 0x82)
			{
				Arrays.fill(memory, page * PAGE_SIZE, (page + 1) * PAGE_SIZE, (byte) 0xff);
			}
			else if (command == 0x83)
			{
				System.arraycopy(pageBuffer, 0, memory, page * PAGE_SIZE, PAGE_SIZE);
			}
			else
			{
				System.arraycopy(memory, page * PAGE_SIZE, pageBuffer, 0, PAGE_SIZE);
			}
			return RESULT_SUCCESS;
		}

		case 0x85: // READ_LOCK_FUSE
			reply.put((byte) lock).put((byte) lowFuse).put((byte) highFuse);
			return RESULT_SUCCESS;

		case 0x86: // PROGRAM_LOCK: lock bits to keep
			lock &= params.get() & 0xff;
			return RESULT_SUCCESS;

		case 0x87: // BOOT
		case 0xff: // RESET
			runMode = command == 0xff ? MODE_LOADER : MODE_NORMAL;
			afterReply.writeBytes(runModeFrame());
			return RESULT_SUCCESS;
		}
		return RESULT_UNKNOWN_COMMAND;
	}

	/**
	 * Sends a frame on a CAN bus (interface 0x00/0x01 for bus 0, 0x10/0x11 for bus 1). The two
	 * buses are wired to each other, so the frame arrives on the other one.
	 */
	private int busRequest(int deviceInterface, int command, ByteBuffer params)
	{
		int bus = deviceInterface >> 4;
		if ((deviceInterface & 0x0e) != 0 || bus > 1 || command != 0x00)
		{
			return RESULT_UNKNOWN_COMMAND;
		}
		int frameFlags = params.get() & 0xf0;
		int id = (frameFlags & FLAG_EXT) != 0 ? params.getInt() : params.getShort() & 0xffff;
		byte[] data = new byte[params.remaining()];
		if (data.length > 8)
		{
			return RESULT_INVALID_ARGUMENTS;
		}
		params.get(data);

		ByteBuffer event = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
		event.put((byte) (frameFlags | data.length));
		if ((frameFlags & FLAG_EXT) != 0)
		{
			event.putInt(id);
		}
		else
		{
			event.putShort((short) id);
		}
		event.put(data).putShort((short) (System.currentTimeMillis() - startMillis)).flip();
		if (flags[1])
		{
			afterReply.writeBytes(frame(PACKET_START, bus << 4, 0x00, -1, event.duplicate()));
		}
		if (flags[0] && passes(id, frameFlags))
		{
			afterReply.writeBytes(frame(PACKET_START, ((1 - bus) << 4) | 0x01, 0x00, -1, event));
		}
		return RESULT_SUCCESS;
	}

	/**
	 * With the filters active, the first enabled filter that matches id, rtr and ide decides; a
	 * frame that none matches is dropped.
	 */
	private boolean passes(int id, int frameFlags)
	{
		if (!flags[2])
		{
			return true;
		}
		for (byte[] filter : filters)
		{
			ByteBuffer item = ByteBuffer.wrap(filter).order(ByteOrder.LITTLE_ENDIAN);
			if (item.get(4) != 0 && item.getInt(0) == id
				&& (item.get(6) != 0) == ((frameFlags & FLAG_RTR) != 0)
				&& (item.get(7) != 0) == ((frameFlags & FLAG_EXT) != 0))
			{
				return item.get(5) == 0;
			}
		}
		return false;
	}

	private byte[] runModeFrame()
	{
		return frame(PACKET_START, INTERFACE_DEVICE, 0x00, -1, ByteBuffer.wrap(new byte[] { (byte) runMode }));
	}

	/**
	 * Builds one frame; result is left out of the frame when it is negative.
	 */
	private static byte[] frame(int start, int deviceInterface, int command, int result, ByteBuffer params)
	{
		int length = params.remaining();
		byte[] frame = new byte[(result < 0 ? 5 : 6) + length + 1];
		int n = 0;
		frame[n++] = (byte) start;
		frame[n++] = (byte) length;
		frame[n++] = (byte) (length >> 8);
		frame[n++] = (byte) deviceInterface;
		frame[n++] = (byte) command;
		if (result >= 0)
		{
			frame[n++] = (byte) result;
		}
		params.get(frame, n, length);
		for (int i = 1; i < frame.length - 1; i++)
		{
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}
}
