package com.brilavex.common;

public interface IReadIDCard {
	
	/**
	 * Interface fields are implicitly public static final, so every implementation shares this one
	 * 3334-byte buffer; card data is written from offset 0 and new-address data from offset 2310.
	 */
	public static byte[] mIDCardData = new byte[3334];
	
	/*
	 *(1) 功能说明：打开计算机读卡器模块 
	 *(2)参数说明：无 
	 *(3)返回值说明：1-正常，2-串口打开异常，3-获取板卡硬件信息异常，4-SAM模块初始化异常，5-获取Sam识别码异常，6-获取身份证芯片标识异常
	 */
	public int readIDCardOpen();
	
	public CardBoard getCardBoardInfo();
	
	
	/*
	*(1) 功能说明：关闭计算机读卡器模块 
	*(2)参数说明：无 
	*(3)返回值说明：1-正常，2-异常
	*/
	public int readIDCardClose();
	
	
	/*
	*(1) 功能说明：搜寻身份证卡片 
	*(2)参数说明：无 
	*(3)返回值说明：true：搜寻成功，false：搜寻失败
	*/
	public boolean searchIDCard();
	
	
	/*
	*(1) 功能说明：选择身份证卡片 
	*(2)参数说明：无 
	*(3)返回值说明：true：选取成功，false：选取失败
	*/
	public boolean selectIDCard();
	
	
	/*
	*(1) 功能说明：读取身份证卡片 
	*(2)参数说明：无 
	*(3)返回值说明：true：读取成功，false：读取失败
	*/
	public boolean readIDCard();	
	
	
	/*
	*(1) 功能说明：读取身份证二代证新地址信息 
	*(2)参数说明：无 
	*(3)返回值说明：true：读取成功，false：读取失败
	*/
	public boolean readID2NewAddress();
	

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
	public int Command(int CMD, byte[] data, int sendLen, int recvLen, int nType, int wtime);
	
}
