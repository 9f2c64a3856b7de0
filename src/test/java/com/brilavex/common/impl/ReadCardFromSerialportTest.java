/*
 * For each test, starts the Python reader script with the port, power and card file paths, then
 * drives ReadCardFromSerialport through open, board info, card search, select and read, raw
 * commands and close. The static power paths are pointed at the temporary folder before each test.
 * Because of that, the library's power writes land in files that the script is given, and close
 * can be checked by reading those files.
 */
package com.brilavex.common.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.IReadIDCard;
import com.brilavex.serialport.SerialPort;
import com.brilavex.values.readIDCardStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives the library against the stand-in reader, stubs/idcard_reader.py, on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class ReadCardFromSerialportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process reader;
	private File power;
	private File card;
	private final ReadCardFromSerialport idCard = new ReadCardFromSerialport();

	@Before
	public void startReader() throws Exception {
		File port = new File(tmp.getRoot(), "ttyIDCard");
		power = new File(tmp.getRoot(), "idcard_power");
		card = new File(tmp.getRoot(), "card.bin");
		// These static fields are shared by the whole JVM and are reassigned before each test, so
		// each test uses its own power files.
		SerialPort.mIDCardPowerPath = power.getPath();
		SerialPort.mFingerPowerPath = new File(tmp.getRoot(), "finger_power").getPath();
		reader = new ProcessBuilder("python3", "stubs/idcard_reader.py", port.getPath(), power.getPath(), card.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the script writes its first output line, so the port is not opened before
		// the script is ready.
		new BufferedReader(new InputStreamReader(reader.getInputStream())).readLine();
		idCard.setmComPath(port.getPath());
	}

	@After
	public void stopReader() throws Exception {
		// Releases the port before the process behind it is destroyed.
		idCard.closeCom();
		reader.destroy();
		reader.waitFor();
	}

	@Test
	public void openReadsBoardInformation() {
		assertEquals(1, idCard.readIDCardOpen());
		assertEquals("05.01-20241216-1234567890-4000000000", idCard.getCardBoardInfo().getSAMSN());
		assertArrayEquals(new byte[] { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF },
				idCard.getCardBoardInfo().getID2ID());
	}

	@Test
	public void openFailsOnMissingPortAndSilentSam() {
		ReadCardFromSerialport noPort = new ReadCardFromSerialport();
		noPort.setmComPath(new File(tmp.getRoot(), "none").getPath());
		// A path with no device behind it makes open return 2.
		assertEquals(2, noPort.readIDCardOpen());

		// A power node that can't be written leaves the module unpowered, so the SAM never answers.
		SerialPort.mIDCardPowerPath = tmp.getRoot().getPath();
		// writeNode returns -1 on a directory, open returns 4, and the SAM serial number stays
		// null.
		assertEquals(4, idCard.readIDCardOpen());
		assertEquals(null, idCard.getCardBoardInfo().getSAMSN());
	}

	@Test
	public void readsCardAndNewAddress() throws Exception {
		// Seed 7 makes the 2380 card bytes the same on every run. readIDCard must return the first
		// 2310 of them and readID2NewAddress the remaining 70.
		byte[] data = new byte[2380];
		new Random(7).nextBytes(data);
		Files.write(card.toPath(), data);
		assertEquals(1, idCard.readIDCardOpen());

		assertTrue(idCard.searchIDCard());
		assertTrue(idCard.selectIDCard());
		assertTrue(idCard.readIDCard());
		assertArrayEquals(Arrays.copyOf(data, 2310), Arrays.copyOf(IReadIDCard.mIDCardData, 2310));
		assertTrue(idCard.readID2NewAddress());
		// After the 2310 base bytes the buffer holds 00 00 90, then the 70 extra bytes at offsets
		// 2313 to 2382.
		assertArrayEquals(new byte[] { 0x00, 0x00, (byte) 0x90 }, Arrays.copyOfRange(IReadIDCard.mIDCardData, 2310, 2313));
		assertArrayEquals(Arrays.copyOfRange(data, 2310, 2380), Arrays.copyOfRange(IReadIDCard.mIDCardData, 2313, 2383));

		// Deleting the card file makes search and select fail.
		assertTrue(card.delete());
		assertFalse(idCard.searchIDCard());
		assertFalse(idCard.selectIDCard());
	}

	@Test
	public void rawCommandAndHostMode() {
		assertEquals(1, idCard.readIDCardOpenNew());
		byte[] buf = new byte[64];
		// Command 0x11FF with sendLen 0 and recvLen 11 returns 1 and fills buf with the 11-byte
		// reply.
		assertEquals(1, idCard.Command(0x11FF, buf, 0, 11, 0, 100));
		// Header AA AA AA 96 69, length 00 04, then 00 00 90 and a last byte. The last byte is the
		// XOR of the length and status bytes: 00^04^00^00^90 = 94.
		byte[] frame = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, (byte) 0x90, (byte) 0x94 };
		assertArrayEquals(frame, Arrays.copyOf(buf, 11));
		assertTrue(idCard.localMode());
	}

	@Test
	public void closePowersOffAndClosesPort() throws Exception {
		assertEquals(1, idCard.readIDCardOpen());
		assertEquals(1, idCard.readIDCardClose());
		// Close writes "0" to both the ID-card and fingerprint power nodes.
		assertEquals("0", new String(Files.readAllBytes(power.toPath())));
		assertEquals("0", new String(Files.readAllBytes(new File(SerialPort.mFingerPowerPath).toPath())));
		// After close, oneCommand reports the closed status rather than throwing.
		assertEquals(readIDCardStatus.readIDCard_Serialport_closeed, idCard.oneCommand(0x11FF, new byte[64], 0, 11, 0, 100));
	}
}
