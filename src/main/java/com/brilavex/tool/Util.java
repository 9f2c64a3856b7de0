/*
 * Formats byte buffers as hex text for logs and output.
 */
package com.brilavex.tool;

public class Util {

	/**
	 * 前len个字节转为以空格分隔的十六进制字符串，如 "AA AA AA 96"
	 */
	public static String toHexStringWithSpace(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// The 0xff mask makes (byte) 0x96 print as 96, not FFFFFF96.
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}
}
