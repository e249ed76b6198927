/*
 * Drives a serial-attached device by encoding each operation as a SerialRequest (a command code
 * plus a little-endian parameter buffer), waiting for the SerialReply within a per-command
 * timeout, and decoding the reply's parameters. connect opens the channel and starts a reader
 * thread that turns unsolicited packets into CAN message or run-mode events for registered
 * listeners. disconnect closes the channel and joins that thread, so it must follow connect. Each
 * method that sends a request checks the reply's result code and raises RequestErrorException for
 * any non-success code. All failures pass through handleRequestException, which turns interrupts
 * and buffer overflow or underflow into SerialChannelException and leaves anything else for the
 * caller to wrap in RuntimeException.
 */
package local.avrdevice.impl;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import local.avrdevice.AVRDevice;
import local.avrdevice.AVRDeviceCANMessageEvent;
import local.avrdevice.AVRDeviceEvent;
import local.avrdevice.AVRDeviceListener;
import local.avrdevice.AVRDeviceRunModeEvent;
import local.avrdevice.AVRDeviceVersionInfo;
import local.avrdevice.CANFilterItem;
import local.avrdevice.CANMessage;
import local.avrdevice.RequestErrorException;
import local.serialchannel.SerialChannel;
import local.serialchannel.SerialChannelException;
import local.serialchannel.SerialPacket;
import local.serialchannel.SerialReply;
import local.serialchannel.SerialRequest;

class AVRDeviceImpl
    implements AVRDevice
{
    /**
     * Command codes for the two-argument SerialRequest constructor; the bootloader group (0x80 to
     * 0x87) shares one numeric range.
     */
    private static final int COMMAND_DEVICE_GET_VERSION = 0x00;
    private static final int COMMAND_DEVICE_GET_SERIAL = 0x01;
    private static final int COMMAND_DEVICE_READ_SETTINGS = 0x02;
    private static final int COMMAND_DEVICE_WRITE_SETTINGS = 0x03;
    private static final int COMMAND_DEVICE_TEST = 0x10;
    private static final int COMMAND_DEVICE_GET_FLAG = 0x20;
    private static final int COMMAND_DEVICE_SET_FLAG = 0x21;
    private static final int COMMAND_DEVICE_READ_FILTER = 0x22;
    private static final int COMMAND_DEVICE_WRITE_FILTER = 0x23;
    private static final int COMMAND_DEVICE_WRITE_BUFFER = 0x80;
    private static final int COMMAND_DEVICE_READ_BUFFER = 0x81;
    private static final int COMMAND_DEVICE_ERASE_PAGE = 0x82;
    private static final int COMMAND_DEVICE_WRITE_PAGE = 0x83;
    private static final int COMMAND_DEVICE_READ_PAGE = 0x84;
    private static final int COMMAND_DEVICE_READ_LOCK_FUSE = 0x85;
    private static final int COMMAND_DEVICE_PROGRAM_LOCK = 0x86;
    private static final int COMMAND_DEVICE_BOOT = 0x87;
    private static final int COMMAND_DEVICE_RESET = 0xff;

    /**
     * Command code used with the three-argument SerialRequest constructor, whose first argument
     * carries the interface number and the direction bit.
     */
    private static final int COMMAND_IFACE_SEND = 0x00;

    /**
     * Flag numbers sent as the first parameter byte of a get-flag or set-flag request by
     * requestFlag.
     */
    private static final int FLAG_CAN_MONITOR_RX = 0x00;
    private static final int FLAG_CAN_MONITOR_TX = 0x01;
    private static final int FLAG_FILTER_ACTIVE = 0x02;

    /**
     * Reply timeouts passed to executeRequest; the page erase and write requests pick the longer
     * ones by address space.
     */
    private static final int TIMEOUT_NORMAL = 300;
    private static final int TIMEOUT_FLASH = 2000;
    private static final int TIMEOUT_EEPROM = 4000;

    /**
     * The one channel shared by every request method and by the reader thread, which blocks in
     * receivePacket on it.
     */
    private SerialChannel channel;
    /**
     * Set by connect and cleared by disconnect after the thread has ended.
     */
    private Thread packetReaderThread;


    public AVRDeviceImpl(final String portName)
    {
        // The channel is only created here; nothing is sent until connect opens it.
        this.channel = SerialChannel.Factory.newInstance(portName);
    }


    public synchronized void connect()
        throws SerialChannelException
    {
        // The channel must be open before the reader starts, because the reader's first action is
        // receivePacket.
        this.channel.open();

        // start event thread
        this.packetReaderThread = new Thread(new InternalPacketReader(), "SerialChannelReader");
        this.packetReaderThread.start();

        // wakeup device
        try {
            // The wakeup goes out after the reader is running, so any event packet the device
            // sends in answer is already being consumed. An interrupt during the 100 ms sleep is
            // swallowed, which also clears the thread's interrupt status.
            channel.sendWakeup();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // empty
        }
    }


    public synchronized void disconnect()
        throws SerialChannelException
    {
        // Closing comes first so the reader can leave its loop before the join below.
        this.channel.close();

        try {
            // Waits for the reader loop to end. That loop stops when receivePacket throws
            // SerialChannelException or InterruptedException, and any other exception escaping
            // processEventPacket ends the thread as well.
            this.packetReaderThread.join();
        } catch (InterruptedException e) {
            // empty
        }
        this.packetReaderThread = null;
    }


    public synchronized void resetDevice()
        throws SerialChannelException
    {
        // Shared request pattern: a non-success result is thrown as RequestErrorException inside
        // the try, so it reaches handleRequestException along with transport and buffer errors.
        // The RuntimeException line runs only when that handler returns without throwing.
        try {
            SerialRequest request = new SerialRequest(COMMAND_DEVICE_RESET);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public AVRDeviceVersionInfo queryDeviceVersion()
        throws SerialChannelException
    {
        try {
            SerialRequest request = new SerialRequest(COMMAND_DEVICE_GET_VERSION);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }

            // Reply layout is one unsigned run-mode byte followed by two ints; a shorter reply
            // raises BufferUnderflowException, reported as "Reply too short.".
            ByteBuffer out_params = reply.getParamsAsByteBuffer();
            int run_mode = out_params.get() & 0xff;
            int hw_version = out_params.getInt();
            int sw_version = out_params.getInt();

            return new AVRDeviceVersionInfo(run_mode, hw_version, sw_version);
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public String queryDeviceSerial()
        throws SerialChannelException
    {
        try {
            SerialRequest request = new SerialRequest(COMMAND_DEVICE_GET_SERIAL);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }

            ByteBuffer out_params = reply.getParamsAsByteBuffer();
            byte[] serial = new byte[8];
            out_params.get(serial);

            // A serial whose eight bytes are all 0xff is returned as null instead of as text.
            if (Arrays.equals(serial, new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff })) {
                return null;
            }

            // Latin-1 maps each byte to exactly one char, so the result always has eight
            // characters.
            return new String(serial, Charset.forName("latin1"));
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Transfers at most 10 bytes per request and holds the object's monitor throughout, so the
     * chunked exchange does not interleave with the other synchronized methods.
     */
    public synchronized void readEeprom(final int address, byte[] b, final int off, final int len)
        throws SerialChannelException
    {
        try {
            // Reused for every chunk: one count byte plus a 16-bit little-endian address. rewind
            // leaves the limit at the full capacity of 3.
            byte[] params_buf = new byte[3];

            for (int p = 0; p < len; ) {
                int psize = Math.min(10, len - p);

                ByteBuffer in_params = ByteBuffer.wrap(params_buf);
                in_params.order(ByteOrder.LITTLE_ENDIAN);
                in_params.put((byte) psize);
                // The address is truncated to 16 bits, so address + p wraps above 0xffff.
                in_params.putShort((short) (address + p));
                in_params.rewind();
                SerialRequest request = new SerialRequest(COMMAND_DEVICE_READ_SETTINGS, in_params);

                SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
                int result = reply.getResult();
                if (result != RequestErrorException.RESULT_SUCCESS) {
                    throw new RequestErrorException(result);
                }

                ByteBuffer out_params = reply.getParamsAsByteBuffer();
                // The step is the count the device reports, not the count asked for; a shorter
                // reply leads to another request for the remainder. Example: len 25 at 0x100 asks
                // (10, 0x100), (10, 0x10A), (5, 0x114) when every reply is full.
                psize = out_params.get() & 0xff;

                // b must have room for off + len bytes; otherwise get throws
                // IndexOutOfBoundsException, which ends up wrapped in RuntimeException.
                out_params.get(b, off + p, psize);
                p += psize;
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public synchronized void writeEeprom(final int address, final byte[] b, final int off, final int len)
        throws SerialChannelException
    {
        try {
            // Capacity 13 is the count byte, the 16-bit address and up to 10 data bytes.
            byte[] params_buf = new byte[13];

            for (int p = 0; p < len; ) {
                int psize = Math.min(10, len - p);

                ByteBuffer in_params = ByteBuffer.wrap(params_buf);
                in_params.order(ByteOrder.LITTLE_ENDIAN);
                in_params.put((byte) psize);
                in_params.putShort((short) (address + p));
                in_params.put(b, off + p, psize);
                // flip sets the limit to the bytes actually written, so a short final chunk sends
                // only its own data; for len 25 the last request carries 3 + 5 = 8 bytes.
                in_params.flip();
                SerialRequest request = new SerialRequest(COMMAND_DEVICE_WRITE_SETTINGS, in_params);

                SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
                int result = reply.getResult();
                if (result != RequestErrorException.RESULT_SUCCESS) {
                    throw new RequestErrorException(result);
                }

                // Unlike readEeprom, progress advances by the size sent, because the reply carries
                // no count.
                p += psize;
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void sendMessage(final int iface, final CANMessage message, final int flags)
        throws SerialChannelException
    {
        try {
            // Capacity 13 fits one flag byte, a 4-byte extended id and 8 data bytes; with an
            // extended id, a ninth data byte overflows and is reported as "Invalid request
            // length".
            ByteBuffer in_params = ByteBuffer.allocate(13);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            {
                int f = message.getFlags();
                // Only bit 0x10 of the caller's flags is merged into the message flags; any other
                // caller bits are dropped.
                f |= (flags & 0x10) != 0 ? 0x10 : 0x00;
                in_params.put((byte) f);
            }

            // Extended ids go out as four little-endian bytes, standard ids as two; the long form
            // is chosen only when the message carries FLAG_EXT.
            if ((message.getFlags() & CANMessage.FLAG_EXT) != 0) {
                in_params.putInt(message.getId());
            } else {
                in_params.putShort((short) message.getId());
            }

            for (int i = 0; i < message.getLength(); ++i) {
                in_params.put((byte) message.getMessageByte(i));
            }

            in_params.flip();

            // The interface number (low three bits) goes in the high nibble and flag 0x10 sets the
            // low bit. Example: iface 2 with flags 0x10 gives 0x21. processEventPacket decodes
            // incoming packets with the same nibble and bit split.
            SerialRequest request = new SerialRequest(((iface & 0x07) << 4) + ((flags & 0x10) != 0 ? 0x01 : 0x00), COMMAND_IFACE_SEND, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public boolean getCanMonitorRx()
        throws SerialChannelException
    {
        // A null value makes requestFlag send a get-flag request; the setters pass a Boolean and
        // discard the echoed state.
        return requestFlag(FLAG_CAN_MONITOR_RX, null);
    }


    public void setCanMonitorRx(final boolean on)
        throws SerialChannelException
    {
        requestFlag(FLAG_CAN_MONITOR_RX, on);
    }


    public boolean getCanMonitorTx()
        throws SerialChannelException
    {
        return requestFlag(FLAG_CAN_MONITOR_TX, null);
    }


    public void setCanMonitorTx(final boolean on)
        throws SerialChannelException
    {
        requestFlag(FLAG_CAN_MONITOR_TX, on);
    }


    public boolean getFilterActive()
        throws SerialChannelException
    {
        return requestFlag(FLAG_FILTER_ACTIVE, null);
    }


    public void setFilterActive(final boolean on)
        throws SerialChannelException
    {
        requestFlag(FLAG_FILTER_ACTIVE, on);
    }


    public CANFilterItem readFilter(final int index)
        throws SerialChannelException
    {
        try {
            // The request is a single byte, the filter index truncated to 8 bits.
            ByteBuffer in_params = ByteBuffer.allocate(1);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put((byte) index);
            in_params.flip();

            SerialRequest request = new SerialRequest(COMMAND_DEVICE_READ_FILTER, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }

            // id, then the enabled, reject, rtr and ide flags as one byte each
            ByteBuffer out_params = reply.getParamsAsByteBuffer();
            int id = out_params.getInt();
            boolean enabled = out_params.get() != 0;
            boolean reject = out_params.get() != 0;
            boolean rtr = out_params.get() != 0;
            boolean ide = out_params.get() != 0;

            return new CANFilterItem(id, enabled, reject, rtr, ide);
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void writeFilter(final int index, final CANFilterItem item)
        throws SerialChannelException
    {
        try {
            // Nine bytes: the index, a little-endian 4-byte id and the four booleans as 0 or 1
            // bytes in the order readFilter decodes them.
            ByteBuffer in_params = ByteBuffer.allocate(9);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put((byte) index);
            in_params.putInt(item.getId());
            in_params.put((byte) (item.isEnabled() ? 1 : 0));
            in_params.put((byte) (item.isReject() ? 1 : 0));
            in_params.put((byte) (item.isRtr() ? 1 : 0));
            in_params.put((byte) (item.isIde() ? 1 : 0));
            in_params.flip();

            SerialRequest request = new SerialRequest(COMMAND_DEVICE_WRITE_FILTER, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Reads a device flag when on is null, else sets it to on. Either way the device replies with
     * the flag's state.
     */
    private boolean requestFlag(final int flag, final Boolean on)
        throws SerialChannelException
    {
        try {
            // Two bytes are allocated, but flip limits the request to one byte for a read and two
            // for a write.
            ByteBuffer in_params = ByteBuffer.allocate(2);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put((byte) flag);
            if (on != null) {
                in_params.put((byte) (on ? 1 : 0));
            }
            in_params.flip();

            SerialRequest request = new SerialRequest(on == null ? COMMAND_DEVICE_GET_FLAG : COMMAND_DEVICE_SET_FLAG, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }

            // Any non-zero first reply byte counts as set; an empty reply raises
            // BufferUnderflowException.
            return reply.getParamsAsByteBuffer().get() != 0;
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void testOutputs(final short mask, final short value)
        throws SerialChannelException
    {
        try {
            // A leading zero byte, then the mask and the value as little-endian 16-bit words.
            ByteBuffer in_params = ByteBuffer.allocate(5);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put((byte) 0);
            in_params.putShort(mask);
            in_params.putShort(value);
            in_params.flip();

            SerialRequest request = new SerialRequest(COMMAND_DEVICE_TEST, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void bootloaderWriteBuffer(final int address, final byte[] data, final int offset, final int length)
        throws SerialChannelException
    {
        try {
            // One address byte and at most 256 data bytes; a longer length overflows and is
            // reported as "Invalid request length".
            ByteBuffer in_params = ByteBuffer.allocate(1 + 256);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            // Only the low 8 bits of the address are sent.
            in_params.put((byte) address);
            in_params.put(data, offset, length);
            in_params.flip();

            SerialRequest request = new SerialRequest(COMMAND_DEVICE_WRITE_BUFFER, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public byte[] bootloaderReadBuffer(final int address, final int length)
        throws SerialChannelException
    {
        try {
            ByteBuffer in_params = ByteBuffer.allocate(2);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put((byte) address);
            // The length is sent as one byte, and the array below uses the same low 8 bits: 300
            // requests and returns 44 bytes, and 256 becomes 0.
            in_params.put((byte) length);
            in_params.flip();

            SerialRequest request = new SerialRequest(COMMAND_DEVICE_READ_BUFFER, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }

            ByteBuffer out_params = reply.getParamsAsByteBuffer();
            out_params.get(); // skip address
            byte[] data = new byte[length & 0xff];
            // A reply with fewer data bytes than requested raises BufferUnderflowException.
            out_params.get(data);

            return data;
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void bootloaderErasePage(final int addressSpace, final int page)
        throws SerialChannelException
    {
        try {
            // Request layout shared by the erase, write and read page commands: the address-space
            // byte, then the page as a little-endian 16-bit value.
            ByteBuffer in_params = ByteBuffer.allocate(3);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put((byte) addressSpace);
            in_params.putShort((short) page);
            in_params.flip();

            SerialRequest request = new SerialRequest(COMMAND_DEVICE_ERASE_PAGE, in_params);
            int timeout;
            // The timeout follows the address space: 1 waits TIMEOUT_FLASH, 2 waits
            // TIMEOUT_EEPROM, and any other value TIMEOUT_NORMAL. The same choice is repeated in
            // bootloaderWritePage.
            switch (addressSpace) {
                case 1:
                    timeout = TIMEOUT_FLASH;
                    break;
                case 2:
                    timeout = TIMEOUT_EEPROM;
                    break;
                default:
                    timeout = TIMEOUT_NORMAL;
                    break;
            }
            SerialReply reply = this.channel.executeRequest(request, timeout);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void bootloaderWritePage(final int addressSpace, final int page)
        throws SerialChannelException
    {
        try {
            ByteBuffer in_params = ByteBuffer.allocate(3);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put((byte) addressSpace);
            in_params.putShort((short) page);
            in_params.flip();

            SerialRequest request = new SerialRequest(COMMAND_DEVICE_WRITE_PAGE, in_params);
            int timeout;
            switch (addressSpace) {
                case 1:
                    timeout = TIMEOUT_FLASH;
                    break;
                case 2:
                    timeout = TIMEOUT_EEPROM;
                    break;
                default:
                    timeout = TIMEOUT_NORMAL;
                    break;
            }
            SerialReply reply = this.channel.executeRequest(request, timeout);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void bootloaderReadPage(final int addressSpace, final int page)
        throws SerialChannelException
    {
        try {
            ByteBuffer in_params = ByteBuffer.allocate(3);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put((byte) addressSpace);
            in_params.putShort((short) page);
            in_params.flip();

            // Unlike erase and write, this request always waits TIMEOUT_NORMAL, and the reply
            // parameters are not read.
            SerialRequest request = new SerialRequest(COMMAND_DEVICE_READ_PAGE, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public byte[] bootloaderReadLockFuse()
        throws SerialChannelException
    {
        try {
            SerialRequest request = new SerialRequest(COMMAND_DEVICE_READ_LOCK_FUSE);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }

            ByteBuffer out_params = reply.getParamsAsByteBuffer();
            // The reply must hold at least three bytes; they are returned raw in reply order.
            byte[] data = new byte[3];
            out_params.get(data);

            return data;
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void bootloaderProgramLock(byte value)
        throws SerialChannelException
    {
        try {
            ByteBuffer in_params = ByteBuffer.allocate(1);
            in_params.order(ByteOrder.LITTLE_ENDIAN);

            in_params.put(value);
            in_params.flip();

            SerialRequest request = new SerialRequest(COMMAND_DEVICE_PROGRAM_LOCK, in_params);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void bootloaderBoot()
        throws SerialChannelException
    {
        try {
            SerialRequest request = new SerialRequest(COMMAND_DEVICE_BOOT);
            SerialReply reply = this.channel.executeRequest(request, TIMEOUT_NORMAL);
            int result = reply.getResult();

            if (result != RequestErrorException.RESULT_SUCCESS) {
                throw new RequestErrorException(result);
            }
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    public void setModeLines(final boolean reset, final boolean bootloader)
        throws SerialChannelException
    {
        try {
            // Goes straight to the channel instead of sending a request, so there is no result
            // code to check; errors are still translated by handleRequestException.
            this.channel.setModeLines(reset, bootloader);
        } catch (Throwable e) {
            handleRequestException(e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public void addDeviceListener(final AVRDeviceListener listener)
    {
        // Takes the same monitor as fireDeviceEventReceived. CopyOnWriteArrayList accepts
        // duplicates, so a listener added twice receives each event twice.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }


    @Override
    public void removeDeviceListener(final AVRDeviceListener listener)
    {
        synchronized (this.listeners) {
            // Removes only the first matching entry, so a duplicate stays registered.
            this.listeners.remove(listener);
        }
    }


    protected void handleRequestException(final Throwable cause)
        throws SerialChannelException
    {
        // Rethrowing cause lets the catch clauses below sort it by type. Each clause that matches
        // throws SerialChannelException or a subclass, while anything else makes the method return
        // normally for the caller to wrap.
        try {
            throw cause;
        } catch (InterruptedException e) {
            // Wraps the interrupt so it can leave through methods that declare only
            // SerialChannelException.
            throw new InternalInterruptedException(e);
        } catch (BufferOverflowException e) {
            // Raised when request parameters exceed the allocated buffer, for example more than
            // 256 bytes in bootloaderWriteBuffer.
            throw new SerialChannelException("Invalid request length");
        } catch (BufferUnderflowException e) {
            // Raised when a reply holds fewer parameter bytes than the decoder reads.
            throw new SerialChannelException("Reply too short.", e);
        } catch (SerialChannelException e) {
            throw e;
        } catch (Throwable e) {
            // other exceptions are wrapped by the caller
        }
    }


    protected void fireDeviceEventReceived(final AVRDeviceEvent event)
    {
        // The lock is held while listeners run, so a listener that adds or removes a listener from
        // another thread waits until delivery ends. The list is copied on write, so a listener may
        // add or remove listeners from its own callback. An exception from one listener does not
        // stop delivery to the rest.
        synchronized (this.listeners) {
            for (AVRDeviceListener listener : this.listeners) {
                try {
                    listener.deviceEventReceived(event);
                } catch (Exception e) {
                    // empty
                }
            }
        }
    }


    /**
     * Runs on the reader thread, so listeners are called there. Interfaces 0x00, 0x01, 0x10 and
     * 0x11 carry CAN frames; 0x70 carries a run-mode byte; any other value is ignored.
     */
    protected void processEventPacket(final SerialPacket packet)
    {
        switch (packet.getDeviceInterface()) {
            case 0x10:
            case 0x11:
            case 0x00:
            case 0x01: {
                ByteBuffer params = packet.getParamsAsByteBuffer();
                // extract dlc and flags
                int info = params.get() & 0xff;
                // The data length is the low nibble, capped at 8. Example: info 0x8b gives dlc 8
                // and flags 0x80.
                int dlc = ((info & 0x0f) <= 8) ? (info & 0x0f) : 8;
                int flags = info & 0xf0;
                // extract id
                int id;
                // Without flag 0x80 the identifier is two bytes masked to eleven bits; with it, four
                // bytes masked to 29 bits.
                if ((flags & CANMessage.FLAG_EXT) == 0) {
                    // For standard ids the 16-bit read is sign-extended before masking, but the
                    // 0x7ff mask removes the extension.
                    id = params.getShort() & 0x7ff;
                } else {
                    id = params.getInt() & 0x1fffffff;
                }
                // extract message
                CANMessage message = new CANMessage(id, flags, params, dlc);
                // extract timestamp
                int timestamp = params.getShort() & 0xffff;
                // fire event
                fireDeviceEventReceived(new AVRDeviceCANMessageEvent(
                    this,
                    (packet.getDeviceInterface() >> 4) & 0x0f,
                    (packet.getDeviceInterface() & 0x01) != 0 ? AVRDeviceCANMessageEvent.DIRECTION_UPSTREAM : AVRDeviceCANMessageEvent.DIRECTION_DOWNSTREAM,
                    message,
                    timestamp));
                break;
            }
            case 0x70: {
                ByteBuffer params = packet.getParamsAsByteBuffer();
                // extract run_mode
                int run_mode = params.get() & 0xff;
                // fire event
                fireDeviceEventReceived(new AVRDeviceRunModeEvent(
                    this,
                    run_mode));
                break;
            }
        }
    }


    /**
     * Loops forever feeding each received packet to processEventPacket; both handled exceptions
     * simply end the thread, which is what disconnect waits for.
     */
    private class InternalPacketReader
        implements Runnable
    {
        @Override
        public void run()
        {
            try {
                while (true) {
                    processEventPacket(channel.receivePacket());
                }
            } catch (InterruptedException e) {
                // do nothing
            } catch (SerialChannelException e) {
                // do nothing
            }
        }
    }


    /**
     * Private, so callers see it only as a SerialChannelException with the message "Request
     * interrupted." and the original InterruptedException as its cause.
     */
    private static class InternalInterruptedException
        extends SerialChannelException
    {
        public InternalInterruptedException(final InterruptedException e)
        {
            super("Request interrupted.", e);
        }
    }


    /**
     * Declared last yet initialized at construction, so it exists before any listener call.
     * Copy-on-write lets fireDeviceEventReceived iterate a snapshot while a listener changes the
     * list.
     */
    private final List<AVRDeviceListener> listeners = new CopyOnWriteArrayList<AVRDeviceListener>();
}
