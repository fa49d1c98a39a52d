/*
 * Frames requests in a binary layout, exchanges them with one TCP server and hands the raw reply
 * back to subclasses. A request starts with a 16-byte header of four 32-bit values sent low byte
 * first: a fixed version, the command, a zero return value and a total length. A 128-byte zero
 * block follows, then each string field as a 2-byte low-first length and its bytes. setServerValue
 * sets the host, port and timeout that each send reads from the instance. Any exception during an
 * exchange is swallowed and replaced by a fixed 15-byte reply. The remaining helpers convert
 * between ints and byte arrays, read a config file and format the current time.
 */
package ni.otp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;

public class SendMessage{
    /**
     * These defaults apply until setServerValue is called; timeout, in milliseconds, covers the
     * connect and the first read of each reply.
     */
    private String host="localhost";
    private int port=1911;
    private int timeout=5000;
    /**
     * Read timeout in milliseconds for every later read, so a pause longer than this between reply
     * chunks ends reading.
     */
    private int timeout2=200;

    public SendMessage(){
    
    }
    
    /**
     * Only stores the values for later sends. A timeout of 0 makes connect and reads wait without
     * limit, per java.net.Socket.
     */
    public void setServerValue(String ip, int prt, int to){
        this.host = ip;
        this.port = prt;
        this.timeout = to;
    }
    
    public byte[] sendMessage(int command, String args[]){
        // Each 32-bit value is built big-endian and then reversed, so it goes on the wire low byte
        // first.
        byte[] version = reverseDWORD(new byte[]{(byte) 0x00, (byte) 0xDD, (byte) 0x00, (byte) 0xDD});
        byte[] commandType = reverseDWORD(int2DWORD(command));
        byte[] returnValue = reverseDWORD(int2DWORD(0));
        int tDataLen = 0;
        for(int i = 0; i < args.length ; i ++){
	       // Lengths come from getBytes() with the platform default charset, the same bytes
	       // written below, so prefixes match the data.
	       tDataLen += args[i].getBytes().length;		
	   	}
        
        // The total includes the 128-byte block but not the 16-byte header. Example: fields "ab"
        // and "" give 128 + 2*2 + 2 = 134.
        byte[] totalLength = reverseDWORD(int2DWORD(128 + args.length * 2 + tDataLen));
        byte[] systemDate = new byte[128];

        byte[][] dataLength = new byte[args.length][2];
        for(int i = 0; i < args.length ; i ++){
	       // Only the low 16 bits of each length are kept, so a field over 65535 bytes would wrap.
	       dataLength[i] = reverseShort(shortToByteArray((short) args[i].getBytes().length));
    	}
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Socket socketClient = null;
        
        try{
	       output.write(version);
	       output.write(commandType);
	       output.write(returnValue);
	       output.write(totalLength);
	       output.write(systemDate);
           for(int i = 0; i < args.length; i ++){
	           output.write(dataLength[i]);
               output.write(args[i].getBytes());
	       }

		
	       output.flush();

	       socketClient = new Socket();
            
	       System.out.println("Connect to [" + host + "].[" + port + "] by timeout=" + timeout);
           
	       // A connect failure or timeout jumps to the catch and its fallback reply.
	       socketClient.connect(new InetSocketAddress(host, port),timeout);
		
	       OutputStream socketOutputStream = new DataOutputStream(socketClient.getOutputStream());
	
	       socketOutputStream.write(output.toByteArray());
	
	       output.reset();

            
	       int bytesRead;
	       socketClient.setSoTimeout(timeout);
	       
	       byte[] buf = new byte[2048];
	       int buf_len = 0;
	       // Reading stops at end of stream, on any read exception including a timeout, or once
	       // more than 128 bytes have arrived. After the first read the wait drops to timeout2.
	       // Example: a reply arriving as 100 then 100 bytes ends after the second read with 200
	       // bytes.
	       while(true){
	           try{
                   bytesRead = socketClient.getInputStream().read(buf);
	           }catch(Exception e){
                    bytesRead = -1;
	           }
	           if(bytesRead < 0) break;
		       output.write(buf, 0, bytesRead);

		       buf_len += bytesRead;
	           if(buf_len > 128) break;
	           socketClient.setSoTimeout(timeout2);
           }

           output.flush();
           // The result can be shorter than 128 bytes, or empty, when the server closes or stalls
           // early; callers check its length.
           byte[] returnByte = output.toByteArray();
           output.close();
           socketClient.close();
           return returnByte;
       }catch(Exception ioException){
       		// Errors while closing are ignored, including when socketClient is still null.
       		try{
       			output.close();
				socketClient.close();
       		}catch(Exception e){
		
       		}
       		// The same 15 bytes are returned for every failure; their length is below the 128
       		// bytes the Proc callers require, so those callers report 6206.
       		return new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x3A,(byte)0x18,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
     	}
    }
    
    /**
     * Sends command 6985 with args2 on one connection, then the requested command with args on a
     * new connection, and returns only the second reply.
     */
    public byte[] sendMessage(int command, String args[], String args2[]){
        byte[] version = reverseDWORD(new byte[]{(byte) 0x00, (byte) 0xDD, (byte) 0x00, (byte) 0xDD});
        byte[] commandType = reverseDWORD(int2DWORD(command));
        byte[] commandType2 = reverseDWORD(int2DWORD(6985));
        byte[] returnValue = reverseDWORD(int2DWORD(0));
        
        int tDataLen2 = 0;
        for(int i = 0; i < args2.length ; i ++){
	       tDataLen2 += args2[i].getBytes().length;		
	   	}    
        // Both requests use the header and field layout of the single-request overload.
        byte[] totalLength2 = reverseDWORD(int2DWORD(128 + args2.length * 2 + tDataLen2));
        
        int tDataLen = 0;
        for(int i = 0; i < args.length ; i ++){
	       tDataLen += args[i].getBytes().length;		
	   	}
        byte[] totalLength = reverseDWORD(int2DWORD(128 + args.length * 2 + tDataLen));
        
        byte[] systemDate = new byte[128];
        byte[][] dataLength = new byte[args.length][2];
        for(int i = 0; i < args.length ; i ++){
	       dataLength[i] = reverseShort(shortToByteArray((short) args[i].getBytes().length));
    	}
        
        byte[][] dataLength2 = new byte[args2.length][2];
        for(int i = 0; i < args2.length ; i ++){
	       dataLength2[i] = reverseShort(shortToByteArray((short) args2[i].getBytes().length));
    	}
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Socket socketClient = null;
        try{
	       //Send Cmd 6985
           output.write(version);
	       output.write(commandType2);
	       output.write(returnValue);
	       output.write(totalLength2);
	       output.write(systemDate);
           for(int i = 0; i < args2.length; i ++){
	           output.write(dataLength2[i]);
               output.write(args2[i].getBytes());
	       }
		
	       output.flush();

	       socketClient = new Socket();
            
	       System.out.println("Connect to [" + host + "].[" + port + "] by timeout=" + timeout);
           
	       socketClient.connect(new InetSocketAddress(host, port),timeout);
		
	       OutputStream socketOutputStream = new DataOutputStream(socketClient.getOutputStream());
	
	       socketOutputStream.write(output.toByteArray());
	
	       output.reset();
            
	       int bytesRead;
	       socketClient.setSoTimeout(timeout);

	       byte[] buf = new byte[2048];
	       int buf_len = 0;
	       while(true){
	           try{
                   bytesRead = socketClient.getInputStream().read(buf);
	           }catch(Exception e){
                   bytesRead = -1;
	           }
	        
	           if(bytesRead < 0) break;
		       output.write(buf, 0, bytesRead);
		       buf_len += bytesRead;
	           if(buf_len > 128) break; //giveup when > 128
	           socketClient.setSoTimeout(timeout2);
           }
           
           if(buf_len < 0){
           		output.close();
           		socketClient.close();
           		return new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x3A,(byte)0x18,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
           }else{
	           // A first reply under 12 bytes makes these reads throw, which leads to the catch
	           // and its fallback. Otherwise the value is only logged, and the second request goes
	           // ahead whatever it is.
	           byte[] returnByte = output.toByteArray();
	           byte tmpIntByte[] = new byte[4];
	           tmpIntByte[3] = returnByte[8];
	           tmpIntByte[2] = returnByte[9];
	           tmpIntByte[1] = returnByte[10];
	           tmpIntByte[0] = returnByte[11];
	           int returnTmp = DWORD2int(tmpIntByte);
	           System.out.println("Receive OK for  6985 [" + buf_len + "].[" + returnTmp + "]");
	           
	           // The first connection is closed and a fresh one opened, with the full timeout
	           // again for the second reply's first read.
	           socketClient.close();
	           output.reset();
	           socketClient = new Socket();
	           socketClient.connect(new InetSocketAddress(host, port),timeout);
	           socketClient.setSoTimeout(timeout);
	           
            }
            
	       //Send the requested command
           output.write(version);
           output.write(commandType);
           output.write(returnValue);
           output.write(totalLength);
           output.write(systemDate);
           
           for(int i = 0; i < args.length; i ++){
	           output.write(dataLength[i]);
               output.write(args[i].getBytes());
	       }
		
	       output.flush();
	       // A new stream is needed because the earlier one belonged to the closed socket.
	       socketOutputStream = new DataOutputStream(socketClient.getOutputStream());
	       socketOutputStream.write(output.toByteArray());
	       output.reset();
            

 	       buf = new byte[2048];
	       buf_len = 0;
 	       // Same stopping rules as for the first reply.
 	       while(true){
	           try{
                   bytesRead = socketClient.getInputStream().read(buf);
	           }catch(Exception e){
                   bytesRead = -1;
	           }

	           if(bytesRead < 0) break;
 		       output.write(buf, 0, bytesRead);
	           buf_len += bytesRead;
	           if(buf_len > 128) break; //giveup when > 128
	           socketClient.setSoTimeout(timeout2);
           }

           output.flush();
           byte[] returnByte = output.toByteArray();
           output.close();
           socketClient.close();
           return returnByte;
       }catch(Exception ioException){
       		try{
       			output.close();
				socketClient.close();
       		}catch(Exception e){
		
       		}
       		// This overload also prints the stack trace.
       		ioException.printStackTrace();
       		return new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x3A,(byte)0x18,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
     	}        
    }
    
    /**
     * Reads the little-endian return value at bytes 8 to 11; the array needs at least 12 bytes.
     */
    public int getReturnValue(byte[] retMsg){
        byte[] tmpIntByte = new byte[4];
        tmpIntByte[3] = retMsg[8];
        tmpIntByte[2] = retMsg[9];
        tmpIntByte[1] = retMsg[10];
        tmpIntByte[0] = retMsg[11];
        return (DWORD2int(tmpIntByte));
    }
    
    /**
     * Reads key=value lines from a filesystem path, not the classpath. Keys are trimmed and
     * matched case-insensitively, values are trimmed, and a later line with the same key wins.
     * Lines with no '=' or starting with it are skipped. On a missing file or a read error, values
     * found so far are kept and the rest stay at their defaults.
     */
    public String[] getServerConfig(String filename){
        String ip = "localhost";
        String port = "1911";
        String timeout = "3000";
        try{
            BufferedReader br = new BufferedReader(new FileReader(filename));
			String myString = null;
			int EqPos = 0;
            String Key = null;
			while((myString = br.readLine()) != null) {
				EqPos = myString.indexOf("=");
				if(EqPos > 0){
					Key = myString.substring(0, EqPos);
					if (Key.trim().toLowerCase().equals("timeout")){
						timeout = myString.substring(EqPos + 1, myString.length()).trim();
                    }
                    if (Key.trim().toLowerCase().equals("port")){
						port = myString.substring(EqPos + 1, myString.length()).trim();
                    }
                    if (Key.trim().toLowerCase().equals("ip")){
						ip = myString.substring(EqPos + 1, myString.length()).trim();
                    }
				}
			}
			br.close();
        }catch(Exception e){
            return new String[]{ip,port,timeout};
        }
        return new String[]{ip,port,timeout};
    }
    
    public String getSystemDate(){
        return (getSystemDate(1));
    }
    
    /**
     * DateType 1 uses the Asia/Taipei zone and any other value uses GMT; only values below 1 add a
     * trailing "Z". The result is yyyyMMddHHmmss, and each part under two digits gets a leading
     * zero, so month 3 becomes "03".
     */
    public String getSystemDate(int DateType){
        String tmpStr = "";
        TimeZone myTime = TimeZone.getTimeZone("GMT");
        if(DateType == 1){
            myTime = TimeZone.getTimeZone("Asia/Taipei");
        }
        Calendar cal = Calendar.getInstance(myTime);
        
        String strSystemDate[] = new String[6];
        strSystemDate[0] = Integer.toString(cal.get(cal.YEAR));
        // Calendar months start at 0.
        strSystemDate[1] = Integer.toString(cal.get(cal.MONTH) + 1);
        strSystemDate[2] = Integer.toString(cal.get(cal.DATE));
        strSystemDate[3] = Integer.toString(cal.get(cal.HOUR_OF_DAY));
        strSystemDate[4] = Integer.toString(cal.get(cal.MINUTE));
        strSystemDate[5] = Integer.toString(cal.get(cal.SECOND));
        
        for(int i=0;i<strSystemDate.length;i++){
            strSystemDate[i] = (strSystemDate[i].length() > 1)?strSystemDate[i]:"0"+strSystemDate[i];
	        tmpStr += strSystemDate[i];
        }
        
        if(DateType < 1)
            tmpStr = tmpStr + "Z";
        return tmpStr;
    }
    
    //Short -> byte[2]
    private byte[] shortToByteArray(short value){
        return new byte[]{(byte)(value>>8),(byte)value};
    }
    
    //Reverse Short
    private byte[] reverseShort(byte[] input){
        return new byte[]{input[1],input[0]};
    }
    
    //Int --> DWORD
    private byte[] intToByteArray(int value){
        return new byte[]{(byte)(value>>24), (byte)(value>>16), (byte)(value>>8), (byte)value};
    }
    
    //Int --> DWORD
    private byte[] int2DWORD(int value){
        return intToByteArray(value);
    }
    
    //DWORD --> Int
    public int DWORD2int(byte[] input){
        return byteArrayToInt(input);
    }
    
    //byte[] (big-endian) --> Int
    private int byteArrayToInt(byte[] input){
        // BigInteger reads the bytes as signed big-endian, so the four bytes FF FF FF FF give -1.
        return new BigInteger(input).intValue();
    }
    
    /**
     * The input needs at least four bytes; only the first four are swapped.
     */
    private byte[] reverseDWORD(byte[] input){
        return new byte[]{input[3],input[2],input[1],input[0]};
    }
}
