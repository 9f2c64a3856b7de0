/*
 * Result of one reader command exchange, including the status reported after the port is closed.
 */
package com.brilavex.values;

/**
 * 单条命令的处理结果
 */
public enum readIDCardStatus {
	brilavex_validateCRC_OK,
	brilavex_validateCRC_Err,
	brilavex_protocolheader_Err,
	brilavex_datalenth_Err,
	brilavex_data_null,
	readIDCard_Serialport_closeed
}
