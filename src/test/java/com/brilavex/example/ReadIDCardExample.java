/*
 * Runs the full app flow against real hardware. The port and power paths come from system
 * properties, falling back to the library's current values. It then prints the open result, the
 * board info, each card step's result, the first 32 card bytes and the close result. It asserts
 * nothing, so failures show only in the printed output.
 */
package com.brilavex.example;

import com.brilavex.common.CardBoard;
import com.brilavex.common.IReadIDCard;
import com.brilavex.common.impl.ReadCardFromSerialport;
import com.brilavex.serialport.SerialPort;
import com.brilavex.tool.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app uses it: open the reader, read a card, close the reader.
 * Run: mvn -q test -Dtest=ReadIDCardExample -Dport=/dev/ttyXXX -Dpower=/path/of/power/node
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIDCardExample {
	@Test
	public void readCard() {
		ReadCardFromSerialport reader = new ReadCardFromSerialport();
		reader.setmComPath(System.getProperty("port", reader.getmComPath()));
		// Setting the static path changes the power node for every later power call in this JVM.
		SerialPort.mIDCardPowerPath = System.getProperty("power", SerialPort.mIDCardPowerPath);

		System.out.println("readIDCardOpen: " + reader.readIDCardOpen());
		CardBoard board = reader.getCardBoardInfo();
		System.out.println("SAM ID: " + board.getSAMSN());
		byte[] id2 = board.getID2ID();
		// getID2ID can return null, so it is checked before formatting.
		System.out.println("ID2 chip ID: " + (id2 == null ? null : Util.toHexStringWithSpace(id2, id2.length)));
		System.out.println("versions: " + board.getCardBoardHardwareVersion() + " / " + board.getCardBoardSoftVersion());

		System.out.println("searchIDCard: " + reader.searchIDCard());
		System.out.println("selectIDCard: " + reader.selectIDCard());
		System.out.println("readIDCard: " + reader.readIDCard());
		// toHexStringWithSpace reads exactly len bytes, so mIDCardData must hold at least 32. Only
		// the start of the card data is printed.
		System.out.println("card data: " + Util.toHexStringWithSpace(IReadIDCard.mIDCardData, 32));
		System.out.println("readID2NewAddress: " + reader.readID2NewAddress());
		System.out.println("readIDCardClose: " + reader.readIDCardClose());
	}
}
