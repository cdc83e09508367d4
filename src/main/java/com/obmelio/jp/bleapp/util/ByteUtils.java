/*
 * Converts strings and small integers to byte arrays and reads them back, with 16-bit values
 * stored little-endian, low byte first, and bytes read as unsigned.
 */
package com.obmelio.jp.bleapp.util;

import java.io.UnsupportedEncodingException;

public abstract class ByteUtils {
	
	//--------------------------------------------------
	// byte配列化
	//--------------------------------------------------
	public static byte[] toUtf8Bytes(String value) {
		try{
			return value.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			return "".getBytes();
		}
	}
	
	/**
	 * Keeps only the low 16 bits, low byte first; for example 0x1234 gives {0x34, 0x12}, and
	 * 0x12345 gives the same two bytes.
	 */
	public static byte[] shortToBytes(int value){
		byte[] data = new byte[2];
		data[0] = (byte)(0x00 | value);
		data[1] = (byte)((0x0000 | value) >> 8);
		
		return data;
	}
	
	public static byte[] byteToBytes(int value){
		byte[] data = new byte[1];
		data[0] = (byte)value;
		
		return data;
	}
	
	//--------------------------------------------------
	// 文字列化
	//--------------------------------------------------
	public static String fromUtf8Bytes(byte[] data) {
		try{
			return new String(data, 0, data.length, "UTF-8");
		}catch(UnsupportedEncodingException e){
		}
		return null;
	}
	
	//--------------------------------------------------
	// 数値化
	//--------------------------------------------------
	public static int readUnsignedByteAt(byte[] data, int index){
		// The 0xFF mask undoes sign extension, so (byte)0xFF reads as 255 rather than -1.
		return  ((int)data[index])&0xFF;
	}
	
	public static int readUnsignedByte(byte[] data){
		return  ((int)data[0])&0xFF;
	}
	
	/**
	 * Reverses shortToBytes and gives 0 to 65535; for example {0x34, 0x12} gives 0x1234, and
	 * masking data[1] with 0xFFFF drops its sign-extended high bits.
	 */
	public static int readShortLE(byte[] data){
		return (((int)data[1]<<8)&0xFFFF) | (((int)data[0])&0xFF);
	}
}
