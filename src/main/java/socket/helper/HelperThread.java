/*
 * Closes a socket off the calling thread. Each call starts a new thread that waits 2000 ms, then
 * closes the input stream, the output stream and the socket. Interruption and IO errors are only
 * printed.
 */
package socket.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HelperThread {
	private class closeThread extends Thread{
		private Socket mSocket;
		public closeThread(Socket s){
			mSocket=s;
			
		}
		public void run() {
			try {
				Thread.sleep(2000);
				// A null socket is accepted, and the thread just ends after the delay.
				if(mSocket!=null){
					OutputStream output;
					InputStream input;
						output = mSocket.getOutputStream();
						input = mSocket.getInputStream();
						input.close();
						output.close();	
						mSocket.close();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	public void closeThread(Socket s){
		closeThread closeThread=new closeThread(s);
		closeThread.start();
	}
}
