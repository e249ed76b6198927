package local.serialchannel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/*
 * Frame format, the same in both directions:
 *
 *   start      1 byte   PACKET_START (0xa5) for a request or a packet, REPLY_START (0xa6) for a reply
 *   length     2 bytes  number of params bytes, little-endian
 *   interface  1 byte
 *   command    1 byte
 *   result     1 byte   replies only
 *   params     length bytes
 *   checksum   1 byte   XOR of every byte from length to the last params byte
 *
 * The wakeup is the single byte WAKEUP (0x55) outside a frame. Bytes outside a frame other than a
 * start byte are skipped. A frame with a bad checksum is dropped and reading goes on at the next
 * start byte.
 */
class SerialChannelImpl
    implements SerialChannel
{
    private static final int PACKET_START = 0xa5;
    /**
     * A reply has its own start byte, so the reader knows a result byte follows the command.
     */
    private static final int REPLY_START = 0xa6;
    private static final int WAKEUP = 0x55;

    // How long one read waits, so the frame reader notices a closed port.
    private static final int READ_TIMEOUT = 100;

    private final String portName;
    /**
     * Kept apart so receivePacket never takes a reply and executeRequest never takes a packet.
     * Both are unbounded, so packets pile up while nobody calls receivePacket.
     */
    private final BlockingQueue<SerialPacket> packets = new LinkedBlockingQueue<SerialPacket>();
    private final BlockingQueue<SerialReply> replies = new LinkedBlockingQueue<SerialReply>();
    private SerialPort port;
    /**
     * Volatile because receivePacket reads it without holding the lock.
     */
    private volatile Thread frameReaderThread;


    SerialChannelImpl(final String portName)
    {
        this.portName = portName;
    }


    public synchronized void open()
        throws SerialChannelException
    {
        try {
            this.port = SerialPort.getCommPort(this.portName);
        } catch (SerialPortInvalidPortException e) {
            throw new SerialChannelException("Cannot open port " + this.portName, e);
        }
        if (!this.port.openPort()) {
            throw new SerialChannelException("Cannot open port " + this.portName);
        }
        // Semi-blocking: a read returns as soon as bytes arrive, or with 0 after READ_TIMEOUT ms.
        // next() can then check whether the port was closed.
        this.port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT, 0);

        // Frames queued before an earlier close must not be handed out after this open.
        this.packets.clear();
        this.replies.clear();
        this.frameReaderThread = new Thread(new FrameReader(this.port), "SerialChannelFrameReader");
        this.frameReaderThread.setDaemon(true);
        this.frameReaderThread.start();
    }


    public synchronized void close()
        throws SerialChannelException
    {
        // The frame reader ends at its next read, within READ_TIMEOUT.
        if (this.port != null) {
            this.port.closePort();
        }
    }


    public synchronized void setModeLines(final boolean dtr, final boolean rts)
        throws SerialChannelException
    {
        // Also fails where the port has no modem lines, as on the pseudo-terminal in the tests.
        if (this.port == null || !this.port.setDTRandRTS(dtr, rts)) {
            throw new SerialChannelException("Cannot set the modem lines of port " + this.portName);
        }
    }


    public synchronized void sendWakeup()
        throws SerialChannelException
    {
        write(new byte[] { (byte) WAKEUP });
    }


    public synchronized SerialReply executeRequest(final SerialRequest request, final int timeout)
        throws SerialChannelException, InterruptedException
    {
        byte[] params = request.getParams();
        // Six bytes besides the params: start, two length bytes, interface, command and checksum.
        // A request has no result byte.
        byte[] frame = new byte[params.length + 6];
        frame[0] = (byte) PACKET_START;
        frame[1] = (byte) params.length;
        frame[2] = (byte) (params.length >> 8);
        frame[3] = (byte) request.getDeviceInterface();
        frame[4] = (byte) request.getCommand();
        System.arraycopy(params, 0, frame, 5, params.length);
        // The checksum byte starts at 0 and takes the XOR of all bytes between start and checksum.
        // Example: length 1, interface 0x70, command 0 and param 0x22 give 0x53.
        for (int i = 1; i < frame.length - 1; ++i) {
            frame[frame.length - 1] ^= frame[i];
        }

        // Replies left from a request that timed out are dropped, and so is any late one that
        // does not answer this request.
        this.replies.clear();
        write(frame);

        // One deadline covers the whole wait, so replies to other requests do not stretch it past
        // timeout ms.
        long deadline = System.currentTimeMillis() + timeout;
        for (long left = timeout; left > 0; left = deadline - System.currentTimeMillis()) {
            SerialReply reply = this.replies.poll(left, TimeUnit.MILLISECONDS);
            if (reply == null) {
                break;
            }
            if (reply.getDeviceInterface() == request.getDeviceInterface() && reply.getCommand() == request.getCommand()) {
                return reply;
            }
        }
        // A timeout of 0 or less reaches this line without polling.
        throw new SerialChannelException("No reply from port " + this.portName + " within " + timeout + " ms");
    }


    /**
     * Not synchronized, so it can wait while a request runs. Packets already queued are still
     * returned after the reader has ended.
     */
    public SerialPacket receivePacket()
        throws SerialChannelException, InterruptedException
    {
        while (true) {
            SerialPacket packet = this.packets.poll(READ_TIMEOUT, TimeUnit.MILLISECONDS);
            if (packet != null) {
                return packet;
            }
            Thread reader = this.frameReaderThread;
            if (reader == null || !reader.isAlive()) {
                throw new SerialChannelException("Port " + this.portName + " is closed");
            }
        }
    }


    private void write(final byte[] data)
        throws SerialChannelException
    {
        if (this.port == null || this.port.writeBytes(data, data.length) != data.length) {
            throw new SerialChannelException("Cannot write to port " + this.portName);
        }
    }


    /**
     * Reads frames until the port is closed or fails, and queues replies and packets apart.
     */
    private class FrameReader
        implements Runnable
    {
        private final SerialPort port;
        private final byte[] buffer = new byte[256];
        private int position;
        private int count;


        FrameReader(final SerialPort port)
        {
            this.port = port;
        }


        @Override
        public void run()
        {
            try {
                while (true) {
                    int start = next();
                    if (start != PACKET_START && start != REPLY_START) {
                        continue;
                    }

                    // length (two bytes), interface, command and, in a reply, result
                    int[] header = new int[start == REPLY_START ? 5 : 4];
                    int checksum = 0;
                    for (int i = 0; i < header.length; ++i) {
                        header[i] = next();
                        checksum ^= header[i];
                    }
                    byte[] params = new byte[header[0] | (header[1] << 8)];
                    for (int i = 0; i < params.length; ++i) {
                        params[i] = (byte) next();
                        checksum ^= params[i] & 0xff;
                    }
                    // A bad checksum drops the whole frame. The search resumes after the checksum
                    // byte, so a start byte inside the dropped frame is never tried.
                    if (next() != checksum) {
                        continue;
                    }

                    if (start == REPLY_START) {
                        replies.add(new SerialReply(header[2], header[3], header[4], params));
                    } else {
                        packets.add(new SerialPacket(header[2], header[3], params));
                    }
                }
            } catch (SerialChannelException e) {
                // port closed: the thread ends
            }
        }


        private int next()
            throws SerialChannelException
        {
            // position == count means the buffer is used up. A read that times out gives 0 and the
            // loop reads again.
            while (this.position == this.count) {
                this.position = 0;
                this.count = this.port.readBytes(this.buffer, this.buffer.length);
                if (this.count < 0 || !this.port.isOpen()) {
                    throw new SerialChannelException("Port " + portName + " is closed");
                }
            }
            return this.buffer[this.position++] & 0xff;
        }
    }
}
