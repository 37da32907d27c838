package com.galretra.libero;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public class Communicator {
	/**
	 * This must be set before any command is built, because getMacAddr reads the preferences
	 * through it.
	 */
	public Context context;

	public StringBuilder responseString = new StringBuilder();
	public volatile String lastReceived = null;

	private volatile int counter = 0;
	
	BufferedReader bufferedReader = null;
	Socket clientSocket = null;


	
	/**
	 * This Method sends the open command to the cradle.
	 * <br>
	 * 1 Byte Command (0xF7)
	 * @return an empty String on success, "ERROR OPEN" otherwise
	 */
	public String sendOpen(){
		String command = "0xF7000000000000";//OPEN COMMAND (AND POP!)
		String mac = getMacAddr();
		command = command + mac;
		// The MAC colons are removed so the string is pure hex. SendTo returns null without
		// sending if any non-hex character remains after "0x".
		command = command.replace(":","");
		String comresponse;
		try {

			// send command; the response is not used
			SendTo(command);
			comresponse = "";

		} catch (Exception e) {
			e.printStackTrace();
			comresponse = "ERROR OPEN";
		}

		return comresponse;
	}
	
	/**
	 * This Method requests the amount of unread IOEvents and unread Notifications events 
	 * <br>
	 * 1 Byte Command (0xF2)
	 * @return the current Status as a hex String
	 */
	public String requestStatistic(){
		String command = "0xF2000000000000";//STATISTIC COMMAND (AND POP!)
		String mac = getMacAddr();
		command = command + mac;
		command = command.replace(":","");
					
		String comresponse;

		try {

			// send command and save response
			comresponse = SendTo(command);

		} catch (Exception e) {
			e.printStackTrace();
			comresponse = "ERROR";
		}

		return comresponse;
	}
	
	/**
	 * This Method requests the current FUNCTION and CONFIGURATION OPTIONS 
	 * <br>
	 * 1 Byte Command (0xF1)
	 * @return 6 Byte current config
	 */
	public String requestConfig(){
		String command = "0xF1000000000000";//CONFIG REQUEST COMMAND (AND POP!)
		String mac = getMacAddr();
		command = command + mac;
		command = command.replace(":","");
		
		String comresponse;

		try {

			// send command and save response
			comresponse = SendTo(command);

		} catch (Exception e) {
			e.printStackTrace();
			comresponse = "ERROR";
		}

		return comresponse;
	}
	
	/**
	 * This Method sends the whole Config changed in the App and uses status values to switch the individual features of
	 * the cradle and Integers for additional information.
	 * @param sensorstatus Motionsensor of the cradle
	 * @param ledstatus LEDs of the Cradle
	 * @param remotestatus Remote Control
	 * @param powervalue Power Save Mode
	 * @param ledvalue LED Pattern
	 * @param sensorvalue Sensivity of the Motionsensor
	 * @return the response of the cradle as String
	 */
	public String sendConfig(int sensorstatus, int ledstatus, int remotestatus, int powervalue, int ledvalue, int sensorvalue){
		
	    // OR-ing with 0x100 and dropping the first digit pads to two hex digits, so 5 gives "105"
	    // and then "05". Only values 0..255 give their own byte.
	    String sensHex = Integer.toHexString(0x100 | sensorstatus).substring(1);
		String ledsHex = Integer.toHexString(0x100 | ledstatus).substring(1);
		String remHex = Integer.toHexString(0x100 | remotestatus).substring(1);
		String powerHex = Integer.toHexString(0x100 | powervalue).substring(1);
		String ledvHex = Integer.toHexString(0x100 | ledvalue).substring(1);
		String senvHex = Integer.toHexString(0x100 | sensorvalue).substring(1);
	
	
		
		// The frame has seven bytes (F8, LED status, LED value, sensor status, sensor value,
		// remote status, power value), followed by the six MAC bytes, for 13 bytes in total.
		String command = "0xF8"+ledsHex+ledvHex+sensHex+senvHex+remHex+powerHex;//SET CONFIG COMMAND (AND POP!)
		String mac = getMacAddr();
		command = command + mac;
		command = command.replace(":","");
		
		System.out.println(mac);
		System.out.println(command);
		return sendCommand(command);
		
	}
	
	/**
	 * This method passes the given command to the client.
	 * @param command the command which should be send through the socket
	 * @return the response of the cradle as String
	 */
	public String sendCommand(String command){
		String comresponse;
		try {
			System.out.println(command);
		    comresponse = SendTo(command);

		} catch (Exception e) {
			e.printStackTrace();
			comresponse = "ERROR";
		}

		return comresponse;
	}
	
	/**
	 * This method converts the hex response String into integer values corresponding to the different configuration options.
	 * @param statString a 12 byte hex string 
	 * @return a array of integer values beeing interpreted as the configuration values
	 */
	public int[] readConfig(String statString){
		int[] configvalues = new int[6];
		// Characters 0..1 hold the command byte. The string needs at least 14 hex digits,
		// otherwise substring or valueOf throws, which means error texts from SendTo cannot be
		// parsed here.
		String ledstatus = statString.substring(2,4);
		
		String ledvalue = statString.substring(4,6);
		String sensorstatus = statString.substring(6,8);
		
		String sensorvalue = statString.substring(8,10);
		String remotestatus = statString.substring(10,12);
	
		String powervalue = statString.substring(12,14);
	
		
		// The result order is sensor status, LED status, remote status, sensor value, power value,
		// LED value. This differs from the field order in the frame.
		configvalues[0] = Integer.valueOf(sensorstatus,16);
		configvalues[1] = Integer.valueOf(ledstatus,16);
		configvalues[2] = Integer.valueOf(remotestatus,16);
		configvalues[4] = Integer.valueOf(powervalue,16);
		configvalues[5] = Integer.valueOf(ledvalue,16);
		configvalues[3] = Integer.valueOf(sensorvalue,16);
	
		
		return configvalues;
		
	}
	
	/**
	 * This method converts the hex response String into integer values corresponding to the different statistic values.
	 * @param statString a 8 byte hex string 
	 * @return a array of integer values beeing interpreted as the statistic values
	 */
	public int[] readStatistic(String statString){
	
		int[] statvalues = new int[2];
		
		// Three bytes hold the unread IO events and two bytes hold the notifications, so
		// "F20000050003" gives 5 and 3.
		String iostring = statString.substring(2,8);
		String notiostring = statString.substring(8,12);
		
		
		statvalues[0] = Integer.valueOf(iostring,16);
		statvalues[1] = Integer.valueOf(notiostring,16);
	
		
		return statvalues;
		
	}


	/**
	 * This method sends the given string via UDP on a background thread, which stores the response in lastReceived.
	 * The address is the setting "cradle" in "GalretraHomePreferences" (default 192.168.10.11), the port 5000.
	 * @param msg the message which should be send to the cradle
	 * @return the most recently received response of the cradle as String
	 */
	private String SendTo(String msg) {
		Handler handler;
		// The no-argument Handler constructor needs a Looper on the calling thread, so SendTo must
		// run on such a thread, such as the main thread.
		handler = new Handler();
		String serverMessage = null;
		
		
		if (msg != null) {
			
			byte[] buf = msg.getBytes();
			// A "\0x" prefix sends the text itself as bytes, with the backslash removed. Text
			// without any prefix is also sent as its raw characters.
			if(msg.startsWith("\\0x")){
				buf = msg.replace("\\0x", "0x").getBytes();
			}else if(msg.startsWith("0x")){
				msg = msg.replace("0x", "");
				if(msg.matches("[a-fA-F0-9]+")){
					buf = hexStringToBytes(msg);
				}else{
					return null;
				}
			}
			final byte[] packetBytes = buf;
			 
			
			Thread mThread = new Thread(new Runnable() {
				public void run() {
					DatagramSocket socket = null;
					try {

				        InetAddress serverAddress = InetAddress.getByName(context.getSharedPreferences("GalretraHomePreferences", Context.MODE_PRIVATE).getString("cradle", "192.168.10.11"));
				        socket = new DatagramSocket();
				        socket.setSoTimeout(1000);

				        if ( ! socket.getBroadcast() ) 
				        	socket.setBroadcast(true);
				 
				        
				        DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length, serverAddress, 5000);
				        System.out.println(packet);
				        
				        
				        socket.send(packet);
				        
				        // Only 14 bytes are read. A longer reply is cut off, and because the whole
				        // buffer is converted, every reply becomes 28 hex digits, with the unused
				        // tail left as zeros.
				        byte[] ary = new byte[14];


					    DatagramPacket pack = new DatagramPacket(ary,ary.length);
					   
					    
					    try{ Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }

				        
				        // Waits at most a second for a datagram, then throws a
				        // SocketTimeoutException, an IOException.
				        socket.receive(pack);
				        
				        String word = convertToHex(pack.getData());

				       lastReceived = word;

				    }catch (UnknownHostException e1) {
				       e1.printStackTrace();
				       lastReceived = "Tried to Communicate with Unknown Host (ERR 1700"+Errors.HOSTERROR.ordinal()+")";
				    }catch (SocketException e1) {
				       e1.printStackTrace();
				       lastReceived = "Tried to Communicate over closed Socket (ERR 1700"+Errors.SOCKETERROR.ordinal()+")";
				    }
				    catch (IOException e1) {
				       lastReceived  =  "Input/Output Exception (ERR 1700"+Errors.IOERROR.ordinal()+ ")";
				       e1.printStackTrace();
				    }finally {
				       if (socket != null) socket.close();
				    }
					
				}
			});

			mThread.start();
			counter++;

			//returns the response stored so far, the thread above may not have finished yet
			serverMessage = lastReceived;


		}

		return serverMessage;//null if the message is null or not valid hex

	}

	/**
	 * This method converts the incoming String into the corresponding Byte array
	 * @param s incoming hex string
	 * @return the corresponding byte array
	 */
	public static byte[] hexStringToBytes(String s) {
		int len = s.length();
		// An odd length throws at charAt(i+1). Non-hex digits give -1 from Character.digit, which
		// is why SendTo checks with a regex first.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
				+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
		}
	
	/**
	 * This method converts the incoming byte array into the corresponding String
	 * @param data incoming byte array
	 * @return the corresponding String as presented in the hex input
	 */
	public String convertToHex(byte[] data) { 
	
        StringBuffer buf = new StringBuffer(); 
        for (int i = 0; i < data.length; i++) { 
            // The byte is sign-extended when promoted to int, so the mask is needed. For 0xF7 it
            // keeps F, and the second pass then takes 7. Output is upper case.
            int halfbyte = (data[i] >>> 4) & 0x0F; 
            int two_halfs = 0; 
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte)); 
                else 
                    buf.append((char) ('A' + (halfbyte - 10))); 
                halfbyte = data[i] & 0x0F; 
            } while(two_halfs++ < 1); 
        } 
        return buf.toString(); 
    }
	
	/**
	 * This method converts the incoming byte array into a colon separated hex String
	 * @param b incoming byte array
	 * @return the corresponding String as presented in the hex input
	 */
	public String bytesToHex(byte[] b) {
	    StringBuffer sb = new StringBuffer();//convert to String

	    for (int i = 0; i < b.length; i++) {//read all bytes of the byte array
	        if (i > 0) {
	            sb.append(':');
	        }
	        // Adding 0x100 pads each byte to two lower-case digits.
	        sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
	    }
	    return sb.toString();
	}



	// Getting MAC Address

	public String getMacAddr() {
        String macAddress;

        SharedPreferences sharedPreferences = context.getSharedPreferences("GalretraHomePreferences", Context.MODE_PRIVATE);
        macAddress = sharedPreferences.getString("mac", null);

        // The address is generated once and stored under "mac", so every later command carries the
        // same value.
        if (macAddress == null) {
            macAddress = generateMACAddress();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("mac", macAddress);
            editor.apply();
        }

        Log.d("Communicator", "Generated MAC: " + macAddress);
        return macAddress;
    }


    private String generateMACAddress() {
        Random rand = new Random();
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);
        macAddr[0] = (byte) (macAddr[0] & (byte) 254);  //clear the multicast bit to make it unicast

        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {

            if (sb.length() > 0)
                sb.append(":");
            // For a byte argument, %02x prints a negative value as its unsigned two-digit form, so
            // -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
	
}
