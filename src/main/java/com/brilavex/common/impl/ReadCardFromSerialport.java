/*
 * Drives an ID-card reader over a serial port. Each command is put in a frame, sent through
 * SerialPort, and the reply's header, length and XOR checksum are checked. readIDCardOpen opens
 * and powers the port, waits for the SAM module, and stores its serial and the card identifier in
 * a CardBoard. A card is then read by calling searchIDCard, selectIDCard, readIDCard and
 * readID2NewAddress in that order, which fill the shared static mIDCardData. Every exchange goes
 * through oneCommand, which copies the whole reply frame into the caller's array, so callers test
 * status bytes at indexes 7 to 9. readIDCardClose powers down and closes the port.
 */
package com.brilavex.common.impl;

import android.os.SystemClock;
import android.util.Log;

import com.brilavex.common.CardBoard;
import com.brilavex.common.IReadIDCard;
import com.brilavex.serialport.SerialPort;
import com.brilavex.tool.Util;
import com.brilavex.values.readIDCardStatus;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class ReadCardFromSerialport implements IReadIDCard{
	// 日志打印相关
	private static final String TAG = ReadCardFromSerialport.class.getSimpleName();	
	
	//核心的读卡对象
	private SerialPort mCom = null;
		
	//串口路径
	private String mComPath = "/dev/ttyMT0" ;
	//波特率
	private int mBaurd = 115200;
	

	//硬件信息单独一个对象
	private CardBoard mCardBoard;
	
	/**
	 * Static, so all instances share it: oneCommand builds each outgoing frame here, and the reply
	 * is checked from here too.
	 */
	private static byte[] pbuffer = new byte[1024*10];
	/**
	 * Static reply buffer shared by the status, search, select and read methods; oneCommand
	 * overwrites it only when a reply passes its checks.
	 */
	static byte[] sendToCom = new byte[1024*4];
	
	
	private String mPath = "/dev/ttyMT0";
	private int mBaud = 115200;
	
	public boolean comOpenFlag = false;
	
	
	public ReadCardFromSerialport(){
		Log.i(TAG, "ReadCardFromSerialport");
		mCardBoard = new CardBoard();
	}	
	
	public String getmComPath() {
		return mComPath;
	}

	public void setmComPath(String mComPath) {
		this.mComPath = mComPath;
	}

	

	public int getmBaurd() {
		return mBaurd;
	}


	public void setmBaurd(int mBaurd) {
		this.mBaurd = mBaurd;
	}

	
	/**
	 * Opens only when no port is open, so repeated calls return 1 without reopening. Returns -2 or
	 * -3 when opening throws, and throws InvalidParameterException for an empty path or a baud
	 * rate of -1.
	 */
	public int openCom() {
		
		if (null == mCom) 
		{
			if ((mComPath.length() == 0) || (mBaurd == -1)) 
			{
				throw new InvalidParameterException();
			}
			
			try 
			{
				Log.w(TAG, "打开读卡串口" + mComPath + "波特率" + mBaurd);
				
				mCom = new SerialPort(new File(mComPath), mBaurd, 0);
			} 
			catch (SecurityException e) 
			{
				Log.w(TAG, "串口打开异常SecurityException");
				return -2;
			} 
			catch (IOException e) 
			{
				Log.w(TAG, "串口打开异常IOException");
				return -3;
			}

			powerOn();
			f_powerOn();
			
			comOpenFlag = true;

		}
		return 1;
	}
	
	/**
	 * After this, oneCommand returns readIDCard_Serialport_closeed. An exception while closing is
	 * logged and 1 is still returned.
	 */
	public int closeCom(){
		try{
			if(mCom!=null){
				Log.i(TAG, "关闭串口结果="+mCom.close());
				mCom = null;
				comOpenFlag = false;
			}
		}catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "关闭串口发生异常");
		}
		return 1;
	}
	
	private byte[] getBoardSoftVersion(){
		Log.i(TAG, "getBoardSoftVersion()");
		byte[] dst = new byte[5];
		String dstStr = null;
		// This method does not look at the status from oneCommand, so zeroing matters: a reply
		// that fails its checks leaves the buffer as is, and the zero at index 9 fails the 0x90
		// test.
		Arrays.fill(sendToCom, 0, 100, (byte) 0);
		// 获取板卡软件版本号
		oneCommand(0xFF17,sendToCom, 0, 16, 0x01,100);
		if (sendToCom[7] == 0x00 && sendToCom[8] == 0x00
				&& sendToCom[9] == (byte) 0x90) {
			Log.i(TAG, "收到单片机应答");
			System.arraycopy(sendToCom, 10, dst, 0, 5);
			dstStr = new String(dst);
			Log.i(TAG, "dstStr = " + dstStr);
		}
		Log.i(TAG, "单片机版本号:" + dstStr);
		return null;
	}
	
	
	
	/**
	 * Sends 0xFF21 in mode 1 and, on status 00 00 90, returns the 8 bytes after it. Any other
	 * reply gives null, which makes readIDCardOpen return 6.
	 */
	public byte[] getId2CardId(){
		Log.w(TAG, "getId2CardId()");
		byte[] dst = new byte[8];
		String dstStr = null;
		Arrays.fill(sendToCom, 0, 100, (byte) 0);
		// 读取二代卡标识
		oneCommand(0xFF21,sendToCom, 0, 20, 0x01,100);
		if (sendToCom[7] == 0x00 && sendToCom[8] == 0x00
				&& sendToCom[9] == (byte) 0x90) {
			Log.w(TAG, "收到单片机应答--->getId2CardId");
			System.arraycopy(sendToCom, 10, dst, 0, 8);
			
			Log.w(TAG, Util.toHexStringWithSpace(sendToCom, 50));
			Log.w(TAG, Util.toHexStringWithSpace(dst, dst.length));
			return dst;
		}
		Log.w(TAG, "单片机版本号:" + dstStr);
		return null;
	}
		
	public byte[] getBoardHardwareVersion() {
		return null;
	}

	public String getSAMSN(){
		Log.i(TAG, "getSAMSN()");
		byte[] temp = new byte[256];
		short PNO[] = new short[16];
		short head1 = 0, head2 = 0;
		long data1 = 0, data2 = 0, data3 = 0;
		String dstStr = null;
		
		// 读取SAM模块识别码
		readIDCardStatus back = oneCommand(0x12FF, temp, 0, 27, 0x00,200);
		
		if (readIDCardStatus.brilavex_validateCRC_OK == back) {
			// The length field must be 0x0014: three status bytes, sixteen serial bytes and the
			// checksum. This matches recvLen 27 = 7 + 20.
			if ((temp[5] == 0x00) && (temp[6] == 0x14) && (temp[7] == 0x00)
					&& (temp[8] == 0x00) && (temp[9] == (byte) 0x90)) {
				// Java bytes are signed, so negative values get 256 added; (byte)0xFE, which is
				// -2, becomes 254.
				for (int j = 0; j < 16; j++) {
					// 转为short短整形
					if (temp[10 + j] < 0) {
						PNO[j] = (short) (256 + temp[10 + j]);
					} else {
						PNO[j] = temp[10 + j];
					}
				}
				// C语言的实现:*((WORD32*)(&jsReplay[pos]))
				head1 = (short) (PNO[1] * 256 + PNO[0]);
				// Fields are little-endian, two 16-bit values then three 32-bit ones; bytes 01 02
				// give 2*256+1 = 513.
				head2 = (short) (PNO[3] * 256 + PNO[2]);
				data1 = PNO[4] + PNO[5] * 256L + PNO[6] * 256L * 256L + PNO[7] * 256L * 256L * 256L;
				data2 = PNO[8] + PNO[9] * 256L + PNO[10] * 256L * 256L + PNO[11] * 256L * 256L * 256L;
				data3 = PNO[12] + PNO[13] * 256L + PNO[14] * 256L * 256L + PNO[15] * 256L * 256L * 256L;

				Log.i(TAG, String.format("%02d.%02d-%08d-%010d-%010d", head1, head2, data1, data2, data3));
				dstStr = String.format("%02d.%02d-%08d-%010d-%010d", head1, head2, data1, data2, data3);
				Log.i(TAG, String.format("%1$08d%2$010d", data1, data2));
			}
		}
		if (dstStr != null)
			Log.i(TAG, "SAM模块号:" + dstStr);
		return dstStr;
	}
	
	/**
	 * True only when the checksum passes and the status is 00 00 90. Used to wait for the SAM
	 * after power-on and to confirm it is silent after power-off.
	 */
	public boolean getSAMStatus(){
		Arrays.fill(sendToCom, 0, 100, (byte) 0);
		// 查询SAM模块状态
		readIDCardStatus back = oneCommand(0x11FF, sendToCom, 0, 11, 0x00,100);
		if (readIDCardStatus.brilavex_validateCRC_OK == back)
			if (sendToCom[7] == 0x00 && sendToCom[8] == 0x00
					&& sendToCom[9] == (byte) 0x90)
				return true;
			else
				return false;
		else
			return false;
	}
	
	/**
	 * Card search is the only command here whose success status ends in 0x9F rather than 0x90.
	 */
	private boolean searchCard() {
		readIDCardStatus back;
		// 搜索卡
		back = oneCommand(0x2001, sendToCom, 0, 15, 0x00,200);
		if (readIDCardStatus.brilavex_validateCRC_OK == back)
			if (sendToCom[7] == 0x00 && sendToCom[8] == 0x00
					&& sendToCom[9] == (byte) 0x9f)
				return true;
			else
				return false;
		else
			return false;
	}
	
	private boolean selectCard() {
		readIDCardStatus back;
		Arrays.fill(sendToCom, 0, 256, (byte) 0);
		// 选择卡
		back = oneCommand(0x2002, sendToCom, 0, 19, 0x00,200);
		if (readIDCardStatus.brilavex_validateCRC_OK == back)
			if (sendToCom[7] == 0x00 && sendToCom[8] == 0x00
					&& sendToCom[9] == (byte) 0x90) {
				// A successful select clears mIDCardData, so bytes from an earlier card cannot
				// stay next to the new read.
				Arrays.fill(mIDCardData, (byte) 0); 
				return true;
			} else
				return false;
		else
			return false;
	}
	
	private boolean readCard() {
		readIDCardStatus back;
		Arrays.fill(sendToCom,(byte) 0);
		// 读取证件数据
		back = oneCommand(0x3010, sendToCom, 0, 2321, 0x00,1500);
		if (readIDCardStatus.brilavex_validateCRC_OK == back)
			if (sendToCom[7] == 0x00 && sendToCom[8] == 0x00
					&& sendToCom[9] == (byte) 0x90) {
				// 使用system的拷贝函数
				int _dataLen = ((sendToCom[5] & 0xff) << 8 | (sendToCom[6] & 0xff)) - 4;
				if (_dataLen < 0 || _dataLen > mIDCardData.length
						|| 10 + _dataLen > sendToCom.length) {
					return false;
				}
				System.arraycopy(sendToCom, 10, mIDCardData, 0, _dataLen);
				return true;
			} else
				return false;
		else
			return false;
	}
	
	private boolean readNewAddress() 
	{
		readIDCardStatus back;
		int _len = 0;
		Arrays.fill(sendToCom, (byte) 0);
		// 读取证件新地址数据
		back = oneCommand(0x3003, sendToCom, 0, 81, 0x00,150);
		if (readIDCardStatus.brilavex_validateCRC_OK == back)
			if (sendToCom[7] == 0x00 && sendToCom[8] == 0x00
					&& sendToCom[9] == (byte) 0x90) {
				// Length minus 1 is copied starting at index 7, so the status bytes are stored
				// with the payload. With the expected 81-byte reply the field is 74, and 73 bytes
				// land at offset 2310, right after what readCard wrote.
				_len = ((sendToCom[5] & 0xff) << 8 | (sendToCom[6] & 0xff)) - 1;
				Log.i(TAG, "_len=" + _len);
				// Rejects a length that would overrun mIDCardData or the reply buffer before
				// copying.
				if (_len < 0 || 2310 + _len > mIDCardData.length
						|| 7 + _len > sendToCom.length) {
					return false;
				}
				System.arraycopy(sendToCom, 7, mIDCardData, 2310, _len);
				return true;
			}
			else 
			{
				return false;
			}
		else 
		{
			return false;
		}
	}
	
	
	
	
	/**
	 * The power helpers only log the native result; callers get no status back.
	 */
	public void powerOn() {
		Log.i(TAG, "powerOn all");
		int back = SerialPort.PowerOn();
		Log.w(TAG, "powerOn = " + back);
	}

	private void powerOff() {
		int back = SerialPort.PowerOff();
		Log.w(TAG, "powerOff = " + back);

	}
		
	public void f_powerOn()
	{
		int back = SerialPort.FPPowerOn();
		Log.w(TAG, "finger powerOn = " + back);
	}
	
	public void f_poweroff()
	{
		int back = SerialPort.FPPowerOff();
		Log.w(TAG, "finger powerOff = " + back);
	}
	
	
	//////////////// 1.对外提供的接口
	
	@Override
	public int readIDCardOpen(){
		
		mCardBoard.clearInfo();				
	
		// A -2 or -3 from openCom becomes 2. openCom has already powered the module, so the
		// powerOn here repeats it.
		if(1 != openCom())														return 2;
		powerOn();
		getBoardSoftVersion();
		// Version and serial fields get fixed strings, not values read from the board.
		mCardBoard.setCardBoardHardwareVersion("V1234");
		mCardBoard.setCardBoardSoftVersion("V1234");
		mCardBoard.setCardBoardSN("123456789012");
		
		/* 查询模块状态 */
		if(!initSAM())															return 4;
		
		// 获取模块识别码
		String _samsn = getSAMSN();
		if(_samsn==null)														return 5;
		
		mCardBoard.setSAMSN(_samsn);
		byte[] id2ID = getId2CardId();
		if(id2ID==null)															return 6;
		mCardBoard.setID2ID(id2ID);
		
		return 1;
	}
	
	public int readIDCardOpenNew(){
		if(1 != openCom())														return 2;
		powerOn();
		return 1;
	}
	
	/**
	 * Polls up to 15 times, 100 ms apart, so it gives up after about 1.5 seconds.
	 */
	private boolean initSAM() {
		for (int i = 0; i < 15; i++) {
			if (getSAMStatus()) {
				return true;
			}
			SystemClock.sleep(100);
		}
		return false;
	}
	
	
	public boolean localMode(){
		byte[] temp = new byte[256];
		// 设置主机模式
		readIDCardStatus back = oneCommand(0xFF13, temp, 0, 19, 0x01,200);
		if (readIDCardStatus.brilavex_validateCRC_OK == back)
			if (temp[7] == 0x00 && temp[8] == 0x00
					&& temp[9] == (byte) 0x90) {
				Log.i(TAG, "设置主机模式成功");
				return true;
			} else
				return false;
		else
		return false;
	}

	
	@Override
	public boolean readIDCard(){
		return readCard();
	}
	
	@Override
	public int readIDCardClose(){
		
		powerOff();		
		f_poweroff();
		
		boolean back;
		// Polls until the SAM stops answering, at most 10 times. A final check then gives 1 if it
		// is silent after power-off and 2 if not; the port is closed in both cases.
		for (int i = 0; i < 10; i++) {
			back = getSAMStatus();
			if (!back) {
				break;
			}
		}
		
		if(!getSAMStatus()){
			Log.i(TAG, "掉电成功");
			closeCom();
			return 1;
		}
		Log.i(TAG, "掉电失败");
		
		closeCom();
				
		return 2;
	}
	
	
	
	/*
	 ****************命令类型nType接口便签************
	 * 0--普通模式
	 * 1--主机模式
	 * 2--原始模式
	 * 
	 ******************返回值*************************
	 * 1 成功返回
	 * 0 失败返回
	 ************************************************/
	@Override
	public int Command(int CMD, byte[] data, int sendLen, int recvLen,
			int nType, int wtime) {
		// Maps brilavex_validateCRC_OK to 1 and every other status to 0.
		readIDCardStatus back = oneCommand(CMD, data, sendLen, recvLen, nType,wtime);
		if (readIDCardStatus.brilavex_validateCRC_OK == back){
			return 1;
		}else{
			return 0;
		}
	}
	


	/***********************************************
	 * 功能描述：处理单条命令发送和接收
	 * @param CMD				//命令
	 * @param data				//发送数据
	 * @param sendLen			//发送长度
	 * @param recvLen			//接收长度
	 * @param nType				//命令类型-input-0--普通模式，1--主机模式， 2--原始模式
	 * @param wtime             //等待获取数据的时间
	 * @return  readIDCardStatus     
	 ************************************************/
	public readIDCardStatus oneCommand(int CMD, byte[] data, int sendLen,
			int recvLen, int nType, int wtime) {
		int memsetLen;

		if (mCom == null) {
			Log.i(TAG,"mCom == null 串口已经关闭");
			return readIDCardStatus.readIDCard_Serialport_closeed;
		}
		int rlenInfact = 0;

		
		int i = 0;
		memsetLen = sendLen > recvLen ? sendLen : recvLen;
		// Clearing the larger length plus 100 bytes also zeroes the checksum slot at 9 + sendLen,
		// which the XOR loop adds into.
		Arrays.fill(pbuffer, 0, memsetLen + 100, (byte) 0);
		pbuffer[0] = (byte) 0xAA;
		pbuffer[1] = (byte) 0xAA;
		pbuffer[2] = (byte) 0xAA;
		pbuffer[3] = (byte) 0x96;
		// recvDataCheck accepts only replies that carry 0x69 or 0x0A in this position.
		switch (nType) {
		case 0: // 普通模式
			pbuffer[4] = 0x69;
			break;
		case 1: // 主机模式
			pbuffer[4] = 0x0A;
			break;
		case 2: // 原始模式
			pbuffer[4] = 0x00;
			break;
		default:
			pbuffer[4] = (byte) 0xAA;
			break;
		}

		// The length counts the two command bytes, the data and the checksum, that is sendLen + 3,
		// high byte first.
		pbuffer[5] = (byte) ((sendLen + 3) / 0x100);
		pbuffer[6] = (byte) ((sendLen + 3) % 0x100);

		// C语言：&0xff，掩码
		pbuffer[7] = (byte) ((CMD >> 8) & 0xff);
		pbuffer[8] = (byte) (CMD & 0xff);

		if (data != null) {
			System.arraycopy(data, 0, pbuffer, 9, sendLen);
		}

		// The checksum is the XOR of bytes 5 through 8 + sendLen. For command 0x11FF in mode 0
		// with no data, bytes 00 03 11 FF give 0xED in a 10-byte frame.
		for (i = 0; i < sendLen + 4; i++) {
			pbuffer[9 + sendLen] ^= pbuffer[5 + i];
		}
		Log.i(TAG,
				"oneCommand实际发送的数据"
						+ Util.toHexStringWithSpace(pbuffer, 10 + sendLen));
		Log.i(TAG, "oneCommand发送数据长度=" + (10 + sendLen));
		rlenInfact = mCom.oneCommand(pbuffer, 10 + sendLen, recvLen, wtime);
		Log.i(TAG, "实际收到的字节数=" + rlenInfact);
		Log.i(TAG,
				"oneCommand实际接收到的数据"
						+ Util.toHexStringWithSpace(pbuffer, rlenInfact));

		// A count of zero or less gives brilavex_data_null; a failed check returns its status and
		// leaves data untouched.
		if (rlenInfact > 0) {
			readIDCardStatus back = recvDataCheck(pbuffer, rlenInfact);
			if (readIDCardStatus.brilavex_validateCRC_OK == back) {
				// The whole frame, header included, goes to data, so its status bytes land at
				// data[7..9]. A null or too small array gives brilavex_datalenth_Err even though
				// the frame passed its checks.
				if (data == null || rlenInfact > data.length) {
					return readIDCardStatus.brilavex_datalenth_Err;
				}
				Arrays.fill(data, (byte) 0);
				System.arraycopy(pbuffer, 0, data, 0, rlenInfact);
			}
			return back;
		}
		return readIDCardStatus.brilavex_data_null;
	}

	/***********************************************
	 * 功能描述：数据校验，校验命令头，校验异或值，校验数据长度
	 * @return recvDataCheck     
	 ************************************************/
	private readIDCardStatus recvDataCheck(byte[] recvBuff, int rlenInfact) {
		int nLength;
		int i;
		byte byParity = 0;

		/***** 校验头 *****/
		if (((recvBuff[0] != (byte) 0xAA) || (recvBuff[1] != (byte) 0xAA)
				|| (recvBuff[2] != (byte) 0xAA) || (recvBuff[3] != (byte) 0x96))) {
			recvBuff = null;
			return readIDCardStatus.brilavex_protocolheader_Err;
		}
		if ((recvBuff[4] != (byte) 0x69) && (recvBuff[4] != (byte) 0x0a)) { // 0x0a/0x69
			recvBuff = null;
			return readIDCardStatus.brilavex_protocolheader_Err;
		}
		// The big-endian length counts every byte after index 6, so a valid frame is exactly 7 +
		// nLength bytes; a field of 0x0014 means 27 bytes.
		nLength = ((recvBuff[5] & 0xff) << 8 | (recvBuff[6] & 0xff));

		/***** 校验数据长度 *****/
		if (rlenInfact != (7 + nLength) || rlenInfact > recvBuff.length)
			return readIDCardStatus.brilavex_datalenth_Err;
		/***** 校验数据异或值 *****/
		for (i = 0; i < (rlenInfact - 6); i++) {
			byParity ^= recvBuff[5 + i];
		}
		// The XOR covers bytes 5 through rlenInfact - 2, the same span the sender covers, and must
		// equal the last byte.
		if (!(recvBuff[rlenInfact - 1] == byParity)) {
			return readIDCardStatus.brilavex_validateCRC_Err;
		}

		return readIDCardStatus.brilavex_validateCRC_OK;
	}

	@Override
	public CardBoard getCardBoardInfo() {
		return mCardBoard;
	}

	@Override
	public boolean searchIDCard() {
		return searchCard();
	}

	@Override
	public boolean selectIDCard() {
		return selectCard();
	}


	@Override
	public boolean readID2NewAddress() {
		return readNewAddress();
	}



}
