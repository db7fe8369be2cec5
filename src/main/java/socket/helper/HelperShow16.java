/*
 * Formats bytes as a bracketed list of two-digit uppercase hex strings. For example, byte -1 gives
 * "ffffffff", which is trimmed to "ff" and shown as "FF".
 */
package socket.helper;

import java.util.ArrayList;
import java.util.List;

public class HelperShow16 {

	public static void main(String[] args) {
		byte[] b ={-95,-94,-77,-61};
		System.out.println(showByte(b));
	}
	
	public static String showByte(byte[] data,int count){
		return showByte(data, 0, count);
	}
	
	/**
	 * Copies indices start up to end, with end exclusive. If end < start, the array size is
	 * negative and the call throws.
	 */
	public static String showByte(byte[] data,int start,int end){
		byte[] part=new byte[end-start];
		for(int i=0;i<part.length;i++){
			part[i]=data[start+i];
		}
		return showByte(part);
	}
	
	public static String showByte(byte[] data){
		List<String> list=new ArrayList<String>();
		
		for(byte d:data){
			String s=Integer.toHexString(d);
			list.add(trim(s).toUpperCase());
		}
		return list.toString();
	}
	
	// 负数的十六进制只保留最后两位，单个字符前补0
	public static String trim(String s){
		// Negative bytes are sign-extended to int, so toHexString returns eight characters. Only
		// the last two are kept.
		if(s.length()==8){
			s= s.substring(6);
		}
		if(s.length()==1){
			s="0"+s;
			}
		return s;
	}
	
}
