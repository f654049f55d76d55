/*
 * Static helpers that turn raw byte arrays into integers, treating negative bytes as unsigned
 * where they add 256. The getInt helpers read the first two or four bytes big-endian, while
 * convertByteToInt reads the whole array little-endian.
 */
package com.lanvazo.golfinunityplugin.shared;

public class MyMath {
	
	public static long getInt4(byte[] array) {
		int[] buffer = new int[4];
		long ret = 0;
		for (int i = 0; i < 4 ; i++)  {
			buffer[i] = (array[i] < 0) ? array[i] + 256 : array[i];
			ret |= (buffer[i] << (8*(3-i))) ;
		}
		return ret;
	}

	public static long getInt4Test(byte[] array) {
		long ret = 0;
		ret |= array[0]<<24;
		ret |= array[1]<<16;
		ret |= array[2]<<8;
		ret |= array[3];
		return ret;
	}

/*****************************************************************************************
 * @param  array
 * @return
 * Usage: Converts byte array(2 elements, big-endian) to short
 *****************************************************************************************/
	public static short getInt2(byte[] array) {

		short ret = 0;

		// The masks drop the sign extension from byte promotion: {0x01, 0xFF} gives 0x0100 |
		// 0x00FF = 0x01FF, which is 511.
		ret |= (array[0] << 8) & 0xFF00;
		ret |= array[1] & 0x00FF;

		return ret;
	}

/*****************************************************************************************
 * @param  array
 * @return
 * Usage: Converts byte array(2 elements) to int
 *****************************************************************************************/
	public static int getInt2_Wrong(byte[] array) {
		int[] buffer = new int[2];
		int ret = 0;
		for (int i = 0; i < 2 ; i++)  {
			buffer[i] = (array[i] < 0) ? array[i] + 256 : array[i];
			ret |= (buffer[i] << (8*(1-i))) ;
		}

		return ret;
	}

	// little-endian conversion of the whole array
	public static int convertByteToInt( byte[] array ) {
		int value = 0;
		// Byte i is shifted by 8*i, so {0x34, 0x12} gives 0x34 + 0x1200 = 0x1234, which is 4660.
		// An empty array returns 0.
		for (int i = 0; i < array.length; i++) {
			int n = (array[i] < 0 ? array[i] + 256 : array[i]) << (8 * i);
			value += n;
		}
		return value;
	}
}
