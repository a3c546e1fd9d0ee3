/*
 * Converts hex strings to bytes and bytes to uppercase hex, two digits per byte. It also turns a
 * float into its four big-endian bytes, ByteBuffer's default order.
 */
package jp.melnerex.ormsub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class HexBinary{
	public static byte[] toBinary(String hex) throws Exception{
		ByteArrayOutputStream baos = null;
		try{
			// An odd length gets a leading zero, so "ABC" becomes "0ABC" and yields bytes 0x0A,
			// 0xBC.
			if(hex.length() % 2 == 1){
				hex = "0" + hex;
			}
			baos = new ByteArrayOutputStream(hex.length());
			while(hex.length() > 0){
				String hex1byte = hex.substring(0, 2);
				hex = hex.substring(2);
				int b = toInt(hex1byte);
				baos.write(b);
			}
			return baos.toByteArray();
		}catch(Exception e){
			throw e;
		}finally{
			if(baos != null){
				try{ baos.close(); }catch(Exception e){}
			}
		}
	}
	
	private static int toInt(String hex){
		return Integer.parseInt(hex, 16);
	}
	
	public static byte[] toBinary(float value){
		ByteBuffer buf = ByteBuffer.allocate(4);
		byte[] bin = buf.putFloat(value).array();
		return bin;
	}
	
	public static String toHexString(byte[] bin){
		final String[] HEX = new String[]{
				"0","1","2","3","4","5","6","7",
				"8","9","A","B","C","D","E","F"
		};
		StringBuilder sb = new StringBuilder();
		for(byte b : bin){
			// Masking maps a signed byte to 0..255, so -1 becomes 255 and prints as "FF" rather
			// than a negative index.
			int i = ( (int) b ) & 0xff;
			int n = i >> 4 & 0xf;
			sb.append(HEX[n]);
			n = i & 0xf;
			sb.append(HEX[n]);
		}
		return sb.toString();
	}
}
