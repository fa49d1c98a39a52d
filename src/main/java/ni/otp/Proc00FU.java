/*
 * Changes a user's alias in two requests and returns the second reply's return value. Command 6998
 * fetches the user's fields, then command 6999 sends all of them back with field 1 emptied and
 * field 3 set to the new alias. A user id without a dash is first completed from a Proc00F2A
 * lookup. Failed sends, short replies, overrunning fields or fewer than four fields give 6206. The
 * response2 forms send the update through the overload that first sends mailFrom and mailTo.
 */
package ni.otp;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Proc00FU extends SendMessage{
    
    public Proc00FU(){
    }
    
    /**
     * Takes a user id and a new alias, uses the config file settings and prints the returned code.
     */
    public static void main(String[] args){
        if(args.length < 2){
            System.out.println("No UserID & Alias specified ! ....");
            return;
        }
        
        int retMsg = new Proc00FU().response(args[0],args[1]);
        System.out.println("UserID [" + args[0] + "] response..." + retMsg);
    }
    
    /**
     * The config is read here, but the id lookup uses Proc00F2A's one-argument overload; only the
     * update uses the config values.
     */
    public int response(String user, String newAlias){
        String serverConfig[] = getServerConfig("/ni/otp/AuthServer.cfg");
        String oUserID = user;
        // Example: "A1" becomes "A1-" for the lookup, and a reply {"12345678", x} makes the user
        // "A1-12345678". A one-element reply is parsed as a code, and parseInt throws if it is not
        // numeric.
        if(user.indexOf("-") < 0){
            user += "-";
            String NIDs[] = new Proc00F2A().response(user);
            if(NIDs.length == 1){
                return Integer.parseInt(NIDs[0]);
            }else if(NIDs.length != 2){
                return 6102;
            }else if(NIDs[0].length()!=8){
                return Integer.parseInt(NIDs[0]);
            }else{
                user = oUserID + "-" + NIDs[0];
            }
        }    
        return response(user,newAlias,serverConfig[0],serverConfig[1],serverConfig[2]);
    }
    
    /**
     * Lookup and update both use the given ip and port, with a 3000 ms timeout for the update.
     */
    public int response(String user, String newAlias, String ip, String port){
        String oUserID = user;
        if(user.indexOf("-") < 0){
            user += "-";
            String NIDs[] = new Proc00F2A().response(user,ip,port);
            if(NIDs.length == 1){
                return Integer.parseInt(NIDs[0]);
            }else if(NIDs.length != 2){
                return 6102;
            }else if(NIDs[0].length()!=8){
                return Integer.parseInt(NIDs[0]);
            }else{
                user = oUserID + "-" + NIDs[0];
            }
        }
        return response(user,newAlias,ip,port,"3000");
    }
    
    /*
     *  return code
     *  1. Normal.
     */
    public int response(String user, String newAlias, String ip, String port, String timeout){
        setServerValue(ip,Integer.parseInt(port),Integer.parseInt(timeout));
        // The second field is sent empty.
        byte[] retMsg = sendMessage(6998 , new String[]{user,""});
        int retLen = retMsg == null ? 0 : retMsg.length;
        // Short replies, including the 15-byte failure fallback, end here before bytes 8 to 11 are
        // read.
        if(retMsg == null || retLen < 128)
            return 6206;
        
        byte tmpIntByte[] = new byte[4];
        tmpIntByte[3] = retMsg[8];
        tmpIntByte[2] = retMsg[9];
        tmpIntByte[1] = retMsg[10];
        tmpIntByte[0] = retMsg[11];
        int returnValue = DWORD2int(tmpIntByte);
        System.out.println("(FU)Return Message from AuthServer : " + Integer.toString(returnValue));
        if(returnValue == 1){
            Vector<byte[]> msgVec = new Vector<byte[]>();
            String rtnResp[] = new String[]{""};
            
            int offset = 144;
            int contentLen = 0;
            // At least 160 bytes ensure the first length prefix at 144 exists, so the
            // unconditional loop can start.
            if(retLen < 160)
                return 6206;
            // each entry: 2-byte length (low byte used) followed by its data
            while(true){
				// Example: retLen 160 and a length byte of 14 give data at 146 to 159 and offset
				// 160. The loop then ends with one field, which fails the four-field check. A
				// field running past the end fails the whole call.
				contentLen = retMsg[offset] & 0xff;
                offset += 2;
                if(offset + contentLen > retLen)
                    return 6206;
                msgVec.add((ByteBuffer.allocate(contentLen).put(retMsg,offset,contentLen)).array());
                offset += contentLen;
                // The loop ends when at most one byte is left, too few for another prefix.
                if(offset >= retLen - 1)
                    break;

            }
            // Fields 1 and 3 are overwritten below, so four are required.
            if(msgVec.size() < 4)
                return 6206;
            rtnResp = new String[msgVec.size()];
            for(int x=0;x<rtnResp.length;x++){
                rtnResp[x] = new String(msgVec.get(x));
                System.out.println(x + "[" + rtnResp[x] + "]");
            }
            // Every other field is sent back unchanged and in the same order.
            rtnResp[1] = "";
            rtnResp[3] = newAlias;
            retMsg = sendMessage(6999,rtnResp);
            retLen = retMsg == null ? 0 : retMsg.length;
            // The second reply gets the same length check; tmpIntByte is reused for its return
            // value.
            if(retMsg == null || retLen < 128)
                return 6206;
            tmpIntByte[3] = retMsg[8];
            tmpIntByte[2] = retMsg[9];
            tmpIntByte[1] = retMsg[10];
            tmpIntByte[0] = retMsg[11];
            
            return DWORD2int(tmpIntByte);
        }else{
            // A lookup result other than 1 returns without sending the update.
            return returnValue;
        }
    }
    
    /**
     * Same id completion as response(user, newAlias); mailFrom must be non-null because it is
     * trimmed later.
     */
    public int response2(String user, String newAlias, String mailFrom, String mailTo){
        String serverConfig[] = getServerConfig("/ni/otp/AuthServer.cfg");
        String oUserID = user;
        if(user.indexOf("-") < 0){
            user += "-";
            String NIDs[] = new Proc00F2A().response(user);
            if(NIDs.length == 1){
                return Integer.parseInt(NIDs[0]);
            }else if(NIDs.length != 2){
                return 6102;
            }else if(NIDs[0].length()!=8){
                return Integer.parseInt(NIDs[0]);
            }else{
                user = oUserID + "-" + NIDs[0];
            }
        }    
        return response2(user,newAlias,serverConfig[0],serverConfig[1],serverConfig[2],mailFrom,mailTo);
    }
    
    public int response2(String user, String newAlias, String ip, String port, String mailFrom, String mailTo){
        String oUserID = user;
        if(user.indexOf("-") < 0){
            user += "-";
            String NIDs[] = new Proc00F2A().response(user,ip,port);
            if(NIDs.length == 1){
                return Integer.parseInt(NIDs[0]);
            }else if(NIDs.length != 2){
                return 6102;
            }else if(NIDs[0].length()!=8){
                return Integer.parseInt(NIDs[0]);
            }else{
                user = oUserID + "-" + NIDs[0];
            }
        }
        return response2(user,newAlias,ip,port,"3000",mailFrom,mailTo);
    }
    
    /*
     *  return code
     *  1. Normal.
     */
    public int response2(String user, String newAlias, String ip, String port, String timeout, String mailFrom, String mailTo){
        setServerValue(ip,Integer.parseInt(port),Integer.parseInt(timeout));
        // The lookup is sent alone; only the update carries the mail fields.
        byte[] retMsg = sendMessage(6998 , new String[]{user,""});
        int retLen = retMsg == null ? 0 : retMsg.length;
        if(retMsg == null || retLen < 128)
            return 6206;
        
        byte tmpIntByte[] = new byte[4];
        tmpIntByte[3] = retMsg[8];
        tmpIntByte[2] = retMsg[9];
        tmpIntByte[1] = retMsg[10];
        tmpIntByte[0] = retMsg[11];
        int returnValue = DWORD2int(tmpIntByte);
        System.out.println("(FU)Return Message from AuthServer : " + Integer.toString(returnValue));
        if(returnValue == 1){
            Vector<byte[]> msgVec = new Vector<byte[]>();
            String rtnResp[] = new String[]{""};
            
            int offset = 144;
            int contentLen = 0;
            if(retLen < 160)
                return 6206;
            // each entry: 2-byte length (low byte used) followed by its data
            while(true){
				contentLen = retMsg[offset] & 0xff;
                offset += 2;
                if(offset + contentLen > retLen)
                    return 6206;
                msgVec.add((ByteBuffer.allocate(contentLen).put(retMsg,offset,contentLen)).array());
                offset += contentLen;
                if(offset >= retLen - 1)
                    break;

            }
            if(msgVec.size() < 4)
                return 6206;
            rtnResp = new String[msgVec.size()];
            for(int x=0;x<rtnResp.length;x++){
                rtnResp[x] = new String(msgVec.get(x));
                System.out.println(x + "[" + rtnResp[x] + "]");
            }
            rtnResp[1] = "";
            rtnResp[3] = newAlias;
            // The mail fields go first as a separate request on their own connection, and only
            // this update's reply is returned.
            retMsg = sendMessage(6999,rtnResp,new String[]{mailFrom.trim(),mailTo});
            retLen = retMsg == null ? 0 : retMsg.length;
            if(retMsg == null || retLen < 128)
                return 6206;
            tmpIntByte[3] = retMsg[8];
            tmpIntByte[2] = retMsg[9];
            tmpIntByte[1] = retMsg[10];
            tmpIntByte[0] = retMsg[11];
            
            return DWORD2int(tmpIntByte);
        }else{
            return returnValue;
        }
    }
    
}
