/*
 * Converts a length to a four-digit, zero-padded ASCII byte array and back, with -1 for input that
 * cannot be parsed.
 */
package com.zenrivo.watchcontrol.utils;

public class DataFormatUtil {

	/**
	 * 将整型转化成长度为四的数字组成的一个数组，
	 * 例如整型1，转化成字节数组{'0','0','0','1'}
	 */
	public static byte[] int2byte(int length){
		String temp = String.format("%04d", length);
		return temp.getBytes();
	}
	/**
	 * 将一个字节数组变成一个int型数字
	 * int2byte的反操作，解析失败时返回-1
	 */
	public static int byte2int(byte[] data){
		int length = -1;
		try {
			// A padded negative such as "-001" also parses to -1, so it cannot be told apart from
			// a parse failure.
			length = Integer.valueOf(new String(data));
		} catch (NumberFormatException e) {
		} 
		return length;
	}
}
