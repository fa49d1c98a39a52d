/*
 * Sends command 7018 for one user to a server, taken from AuthServer.cfg or given directly, and
 * returns the reply as strings. Each shorter overload fills in config values or a 3000 ms timeout
 * and delegates to the longest one. That one sets the inherited connection values, sends, and
 * decodes the fields after the 144-byte header and block. The response2 forms first send mailFrom
 * and mailTo as a separate request.
 */
package ni.otp;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Proc00FQ extends SendMessage{
    
    public Proc00FQ(){
    }
    
    /**
     * Uses the config file for the server settings and prints the whole result array.
     */
    public static void main(String[] args){
        if(args.length < 1){
            System.out.println("No UserID specified ! ....");
            return;
        }
        
        String retMsg[] = new Proc00FQ().response(args[0]);
        System.out.println("UserID [" + args[0] + "] response..." + java.util.Arrays.toString(retMsg));
    }
    
    public String[] response(String user){
        String serverConfig[] = getServerConfig("/ni/otp/AuthServer.cfg");
        return response(user,serverConfig[0],serverConfig[1],serverConfig[2]);
    }
    
    public String[] response(String user, String ip, String port){
        return response(user,ip,port,"3000");
    }
    
    /*
     *  return code
     *  1. Normal.
     */
    public String[] response(String user, String ip, String port, String timeout){
        // Port and timeout must be decimal integers, or parseInt throws uncaught; the values stay
        // on this instance for later sends.
        setServerValue(ip,Integer.parseInt(port),Integer.parseInt(timeout));
        byte[] retMsg = sendMessage(7018 , new String[]{user});
        int retLen = retMsg == null ? 0 : retMsg.length;
        // A reply under 128 bytes gives {"6206"}, and that includes the 15-byte fallback
        // sendMessage returns on failure; the check also guards the reads of bytes 8 to 11.
        if(retMsg == null || retLen < 128)
            return new String[]{"6206"};
        
        // The return value is stored low byte first, so it is reversed before DWORD2int reads it.
        byte tmpIntByte[] = new byte[4];
        tmpIntByte[3] = retMsg[8];
        tmpIntByte[2] = retMsg[9];
        tmpIntByte[1] = retMsg[10];
        tmpIntByte[0] = retMsg[11];
        int returnValue = DWORD2int(tmpIntByte);
        System.out.println("(FQ)Return Message from AuthServer : " + Integer.toString(returnValue));
        if(returnValue == 1){
            Vector msgVec = new Vector();
            String rtnResp[] = new String[]{""};
            
            int offset = 144;
            int contentLen = 0;
            // A reply of 144 or 145 bytes holds no complete length prefix, so a single empty
            // string is returned.
            if(retLen < 146)
                return rtnResp;
            // each entry: 2-byte length (low byte used) followed by its data
            while(offset < retLen - 1){
				// Example: with retLen 150 and a length byte of 4 at offset 144, the data is bytes
				// 146 to 149, offset becomes 150 and the loop ends with one field. A field running
				// past the end stops parsing but keeps the fields already read.
				contentLen = retMsg[offset] & 0xff;
                offset += 2;
                if(offset + contentLen > retLen)
                    break;
                msgVec.add((ByteBuffer.allocate(contentLen).put(retMsg,offset,contentLen)).array());
                offset += contentLen;
                if(offset >= retLen - 1){
                    break;
                }
            }
            rtnResp = new String[msgVec.size()];
            for(int x=0;x<rtnResp.length;x++){
                // Bytes are decoded with the platform default charset.
                rtnResp[x] = new String((byte[])msgVec.get(x));
            }
            return rtnResp;
        }else{
            // A one-element result can therefore be either a code or a single field.
            return new String[]{String.valueOf(returnValue)};
        }
    }
    
    /**
     * mailFrom must be non-null, since it is trimmed.
     */
    public String[] response2(String user, String mailFrom, String mailTo){
        String serverConfig[] = getServerConfig("/ni/otp/AuthServer.cfg");
        return response2(user,serverConfig[0],serverConfig[1],serverConfig[2],mailFrom,mailTo);
    }
    
    public String[] response2(String user, String ip, String port, String mailFrom, String mailTo){
        return response2(user,ip,port,"3000",mailFrom,mailTo);
    }
    
    /*
     *  return code
     *  1. Normal.
     */
    public String[] response2(String user, String ip, String port, String timeout, String mailFrom, String mailTo){
        setServerValue(ip,Integer.parseInt(port),Integer.parseInt(timeout));
        // This overload sends mailFrom and mailTo on their own connection before the user request.
        byte[] retMsg = sendMessage(7018 , new String[]{user},new String[]{mailFrom.trim(),mailTo});
        int retLen = retMsg == null ? 0 : retMsg.length;
        if(retMsg == null || retLen < 128)
            return new String[]{"6206"};
        
        byte tmpIntByte[] = new byte[4];
        tmpIntByte[3] = retMsg[8];
        tmpIntByte[2] = retMsg[9];
        tmpIntByte[1] = retMsg[10];
        tmpIntByte[0] = retMsg[11];
        int returnValue = DWORD2int(tmpIntByte);
        System.out.println("(FQ)Return Message from AuthServer : " + Integer.toString(returnValue));
        if(returnValue == 1){
            Vector msgVec = new Vector();
            String rtnResp[] = new String[]{""};
            
            int offset = 144;
            int contentLen = 0;
            if(retLen < 146)
                return rtnResp;
            // each entry: 2-byte length (low byte used) followed by its data
            while(offset < retLen - 1){
				contentLen = retMsg[offset] & 0xff;
                offset += 2;
                if(offset + contentLen > retLen)
                    break;
                msgVec.add((ByteBuffer.allocate(contentLen).put(retMsg,offset,contentLen)).array());
                offset += contentLen;
                if(offset >= retLen - 1){
                    break;
                }
            }
            rtnResp = new String[msgVec.size()];
            for(int x=0;x<rtnResp.length;x++){
                rtnResp[x] = new String((byte[])msgVec.get(x));
            }
            return rtnResp;
        }else{
            return new String[]{String.valueOf(returnValue)};
        }
    }    
}
