/*
 * Opens a jSerialComm port at the given baud rate with 8 data bits, one stop bit and no parity,
 * and runs blocking request/response exchanges through one shared buffer. The static methods
 * switch the ID-card and fingerprint modules on or off by writing "1" or "0" to the files named in
 * the public static path fields. Those paths can be reassigned at runtime, as the tests do, and
 * every later power call uses the new value.
 */
package com.brilavex.serialport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 读卡模块的串口（8N1）以及身份证模块、指纹模块的上电开关
 */
public class SerialPort {

	/** 身份证模块上电开关节点 */
	public static String mIDCardPowerPath = "/sys/class/idcard/power";
	/** 指纹模块上电开关节点 */
	public static String mFingerPowerPath = "/sys/class/fingerprint/power";

	private final com.fazecast.jSerialComm.SerialPort mPort;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// A nonexistent device fails both checks, so it raises SecurityException here instead of
		// IOException.
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("cannot read and write " + device);
		}
		mPort = com.fazecast.jSerialComm.SerialPort.getCommPort(device.getPath());
		mPort.setComPortParameters(baudrate, 8, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
				com.fazecast.jSerialComm.SerialPort.NO_PARITY);
		if (!mPort.openPort()) {
			throw new IOException("cannot open " + device);
		}
	}

	public boolean close() {
		return mPort.closePort();
	}

	/**
	 * 清空旧数据，发送buf[0..sendLen)，再从buf的0处读入，直到收满recvLen字节或等待wtime毫秒
	 * @return 实际收到的字节数，没有数据时为0
	 */
	public int oneCommand(byte[] buf, int sendLen, int recvLen, int wtime) {
		// Drops bytes left from an earlier exchange so they are not taken as part of this reply.
		mPort.flushIOBuffers();
		if (mPort.writeBytes(buf, sendLen) != sendLen) {
			return 0;
		}
		// One deadline covers the whole reply, and each read waits only for the time that is left.
		long deadline = System.currentTimeMillis() + wtime;
		int got = 0;
		while (got < recvLen) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			// In semi-blocking mode a read returns as soon as any bytes arrive. With wtime 100, if
			// 6 bytes arrive after 30 ms, the next read waits at most about 70 ms.
			mPort.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, (int) left, 0);
			// Reads into offset got, so the reply overwrites the command bytes that were sent from
			// the start of buf.
			int n = mPort.readBytes(buf, recvLen - got, got);
			if (n < 0) {
				break;
			}
			got += n;
		}
		return got;
	}

	public static int PowerOn() {
		return writeNode(mIDCardPowerPath, "1");
	}

	public static int PowerOff() {
		return writeNode(mIDCardPowerPath, "0");
	}

	public static int FPPowerOn() {
		return writeNode(mFingerPowerPath, "1");
	}

	public static int FPPowerOff() {
		return writeNode(mFingerPowerPath, "0");
	}

	/**
	 * Returns 1 after the value is written and -1 when the path cannot be opened or written, for
	 * example when it names a directory.
	 */
	private static int writeNode(String path, String value) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(value.getBytes());
			return 1;
		} catch (IOException e) {
			return -1;
		}
	}
}
