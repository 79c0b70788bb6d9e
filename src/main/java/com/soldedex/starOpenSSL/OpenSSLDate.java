package com.soldedex.starOpenSSL;

/**
 * OpenSSL数据类
 * Read or Write OpenSSL Date
 * data is data
 * len is Read/Write data len
 */

public class OpenSSLDate {
	/** 数据**/
	byte[] socket_data = new byte[4096];
	/** 长度**/
	int len;
	public byte[] getSocket_data() {
		return socket_data;
	}
	/**
	 * Keeps the given array reference; len is set separately, not derived from its size.
	 */
	public void setSocket_data(byte[] socket_data) {
		this.socket_data = socket_data;
	}
	public int getLen() {
		return len;
	}
	public void setLen(int len) {
		this.len = len;
	}
}
