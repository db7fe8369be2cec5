/*
 * Shared constants, including a 5 * 1000 = 5000 heartbeat interval and a 0xff heartbeat byte.
 */
package socket.helper;

public class PublicValues {
	public final static int Path=9999;
	public final static int ShowData=0;
	public final static int ShowData16=1;
	public final static String IP="ip";
	public final static int heartbeatTime=5*1000;	//心跳检测发包设置（5秒）
	public final static byte heart=(byte) 0xff;
}
