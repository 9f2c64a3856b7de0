/*
 * Holds one reader board's version strings, serial numbers and ID2ID bytes as a mutable bean.
 * clearInfo sets all five fields back to null, so callers see null rather than values left over
 * from an earlier read.
 */
package com.brilavex.common;

/**
 * 读卡器板卡的硬件信息
 */
public class CardBoard {
	private String cardBoardHardwareVersion;
	private String cardBoardSoftVersion;
	private String cardBoardSN;
	private String SAMSN;
	private byte[] ID2ID;

	/**
	 * Resets every field, including the byte array reference, to null.
	 */
	public void clearInfo() {
		cardBoardHardwareVersion = null;
		cardBoardSoftVersion = null;
		cardBoardSN = null;
		SAMSN = null;
		ID2ID = null;
	}

	public String getCardBoardHardwareVersion() {
		return cardBoardHardwareVersion;
	}

	public void setCardBoardHardwareVersion(String cardBoardHardwareVersion) {
		this.cardBoardHardwareVersion = cardBoardHardwareVersion;
	}

	public String getCardBoardSoftVersion() {
		return cardBoardSoftVersion;
	}

	public void setCardBoardSoftVersion(String cardBoardSoftVersion) {
		this.cardBoardSoftVersion = cardBoardSoftVersion;
	}

	public String getCardBoardSN() {
		return cardBoardSN;
	}

	public void setCardBoardSN(String cardBoardSN) {
		this.cardBoardSN = cardBoardSN;
	}

	public String getSAMSN() {
		return SAMSN;
	}

	public void setSAMSN(String SAMSN) {
		this.SAMSN = SAMSN;
	}

	public byte[] getID2ID() {
		return ID2ID;
	}

	/**
	 * Stores the caller's array reference without copying, and getID2ID hands back that same
	 * array, so changes made through either side are shared.
	 */
	public void setID2ID(byte[] ID2ID) {
		this.ID2ID = ID2ID;
	}
}
