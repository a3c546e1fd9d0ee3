package jp.melnerex.ormsub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Round-trips a float through an eight-digit hex string using HexBinary. toFloat reads the first
 * four decoded bytes as a big-endian float.
 */
public class HexString {
	public static String toHexString(float value){
		byte[] bin = HexBinary.toBinary(value);
		String hex = HexBinary.toHexString(bin);
		return hex;
	}
	
	public static float toFloat(String hex) throws Exception{
		DataInputStream dis = null;
		try{
			byte[] bin = HexBinary.toBinary(hex);
			dis = new DataInputStream(new ByteArrayInputStream(bin));
			// Fewer than four bytes throws EOFException; bytes beyond the fourth are ignored.
			float result = dis.readFloat();
			return result;
		}catch(Exception e){
			throw e;
		}finally{
			if(dis != null){
				try{ dis.close(); }catch(Exception e){}
			}
		}
	}
}
