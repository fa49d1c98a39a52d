/*
 * Checks a user id against an authentication server in up to two requests and returns an integer
 * result code. Every public overload ends in the four-argument response or the six-argument
 * response2. Before that, an id without "-" is first extended to "id-serial" through a Proc00F2A
 * lookup. The final method points the instance at a server with setServerValue and sends message
 * 7013. If that yields status 1, flag bytes in the reply are checked and, unless the user flag is
 * "L", a second message 7024 is sent with an 8-byte serial taken from the same reply. response2
 * differs only in adding a MAC address and client IP to that second message.
 */
package ni.otp;

public class Proc00F4 extends SendMessage {

    /**
     * Takes the user id from the first argument and prints the code from the config-file route;
     * with no argument it prints a notice and returns without sending anything.
     */
    public static void main(String[] args) {
    	if (args.length < 1) {
    		System.out.println("No userid specified ! ....");
    		return;
    	}

        int m = (new Proc00F4()).response(args[0]);
        
        System.out.println("userid ["+args[0]+"] response..."+m);
    }
    
    /**
     * The three config values are used as ip, port and timeout in that order, so the file must
     * supply at least three entries.
     */
    public int response(String userid) {
		String[] serverInfo = getServerConfig("/ni/otp/AuthServer.cfg");
    	
    	// A "-" anywhere in the id, not only before a serial, counts as already resolved and skips
    	// the lookup.
    	if (userid.indexOf("-") >= 0) {
    		return this.response(userid, serverInfo[0],serverInfo[1],serverInfo[2]);
    	} else {
    		// A one-element lookup reply is an error code returned as is, and any length other
    		// than one or two gives 6102; parseInt throws NumberFormatException if that element is
    		// not numeric.
    		String[] pass2 = (new Proc00F2A()).response(userid+"-");
    		if (pass2.length == 1) {
    			return Integer.parseInt(pass2[0]);
    		} else if (pass2.length != 2) {
    			return 6102;
    		}
    		// Only an 8-character first element is accepted as the serial: {"12345678", x} turns
    		// "abc" into "abc-12345678", while {"301", x} returns 301.
    		if (pass2[0].length() != 8) {
    			return Integer.parseInt(pass2[0]);
    		}
    		userid = userid + "-" + pass2[0];
    	}
    	return this.response(userid, serverInfo[0],serverInfo[1],serverInfo[2]);
    }
    
    /**
     * Same resolution as the one-argument form, but the lookup and the request both go to the
     * given server, with the timeout fixed at "3000".
     */
    public int response(String userid, String ip, String port) {
    	if (userid.indexOf("-") >= 0) {
    		return this.response(userid, ip,port,"3000");
    	} else {
    		String[] pass2 = (new Proc00F2A()).response(userid+"-",ip,port);
    		if (pass2.length == 1) {
    			return Integer.parseInt(pass2[0]);
    		} else if (pass2.length != 2) {
    			return 6102;
    		}
    		if (pass2[0].length() != 8) {
    			return Integer.parseInt(pass2[0]);
    		}
    		userid = userid + "-" + pass2[0];
    	}
    	return this.response(userid, ip,port,"3000");
    }

    public int response(String userid, String ip, String port, String timeout) {
    	// port and timeout must be numeric strings; parseInt throws before anything is sent
    	// otherwise.
    	this.setServerValue(ip, Integer.parseInt(port), Integer.parseInt(timeout));

        // The trimmed id and an empty second field make up message 7013; no reply, or one shorter
        // than 128 bytes, gives 6206.
        byte[] response = sendMessage(7013, new String[] {userid.trim(),""});
        if (response == null || response.length < 128) return 6206;
        
        // Bytes 8 to 11 are handed to DWORD2int in reverse order to form the status; any status
        // other than 1 is returned unchanged.
        int return_value = DWORD2int(new byte[]{response[11],response[10],response[9],response[8]});
        
        if (return_value == 1) {
        	// Index 160 is read next, so at least 161 bytes are needed; a 160-byte reply passes
        	// the 128-byte check but still returns 6206 here.
        	if (response.length <= 160) return 6206;
        	// Each flag is one byte made into a one-character string with the platform charset;
        	// the card flag at 146 wins over the user flag at 160.
        	String cardflag = new String(new byte[]{response[146]});
        	String userflag = new String(new byte[]{response[160]});
        	if (cardflag.equals("D")) {
        		return 6094;
        	} else if (userflag.equals("D")) {
        		return 6097;
        	} else if (userflag.equals("L")) {
        		return 1;
        	} else {
        		// The serial is the 8 bytes at 150 through 157, trimmed before it is sent as
        		// message 7024.
        		int offset = 150;
            	String serial = new String(new byte[]{response[offset],response[offset+1],response[offset+2],response[offset+3],
        	   		 		   				  response[offset+4],response[offset+5],response[offset+6],response[offset+7] });

            	byte[] re = sendMessage(7024, new String[] {serial.trim()});
            	return_value = getReturnValue(re);
            	// 6088 from the second message is reported as 1; any other status is passed on.
            	if (return_value == 6088) return_value = 1;
        	}
        } 
    	return return_value;
    }

    /**
     * The server comes from the config file, and ip and port are passed on in the macaddr and
     * iptouser positions.
     */
    public int response2(String userid, String ip, String port) {
		// The caller's ip and port never reach setServerValue; the server and timeout come from
		// the config file instead.
		String[] serverInfo = getServerConfig("/ni/otp/AuthServer.cfg");

    	if (userid.indexOf("-") >= 0) {
    		return this.response2(userid, serverInfo[0],serverInfo[1],serverInfo[2], ip, port);
    	} else {
		String[] pass2 = (new Proc00F2A()).response(userid+"-");
		if (pass2.length == 1) {
			return Integer.parseInt(pass2[0]);
		} else if (pass2.length != 2) {
			return 6102;
		}
		if (pass2[0].length() != 8) {
			return Integer.parseInt(pass2[0]);
		}
		userid += "-" + pass2[0];
    	}
    	return this.response2(userid, serverInfo[0],serverInfo[1],serverInfo[2], ip, port);
    }
    
    /**
     * ip and port here name the server, used for both the lookup and the request, with the timeout
     * fixed at "3000".
     */
    public int response2(String userid, String ip, String port, String macaddr, String iptouser) {
    	if (userid.indexOf("-") >= 0) {
    		return this.response2(userid, ip,port,"3000", macaddr, iptouser);
    	} else {
    		String[] pass2 = (new Proc00F2A()).response(userid+"-",ip,port);
    		if (pass2.length == 1) {
    			return Integer.parseInt(pass2[0]);
    		} else if (pass2.length != 2) {
    			return 6102;
    		}
    		if (pass2[0].length() != 8) {
    			return Integer.parseInt(pass2[0]);
    		}
    		userid = userid + "-" + pass2[0];
    	}
    	return this.response2(userid, ip,port,"3000", macaddr, iptouser);
    }

    public int response2(String userid, String ip, String port, String timeout, String macaddr, String iptouser) {
    	this.setServerValue(ip, Integer.parseInt(port), Integer.parseInt(timeout));

        byte[] response = sendMessage(7013, new String[] {userid.trim(),""});
        if (response == null || response.length < 128) return 6206;
        
        int return_value = DWORD2int(new byte[]{response[11],response[10],response[9],response[8]});
        
        // The reply checks match the four-argument response; only the 7024 request below differs.
        if (return_value == 1) {
        	if (response.length <= 160) return 6206;
        	String cardflag = new String(new byte[]{response[146]});
        	String userflag = new String(new byte[]{response[160]});
        	if (cardflag.equals("D")) {
        		return 6094;
        	} else if (userflag.equals("D")) {
        		return 6097;
        	} else if (userflag.equals("L")) {
        		return 1;
        	} else {
        		int offset = 150;
            	String serial = new String(new byte[]{response[offset],response[offset+1],response[offset+2],response[offset+3],
        	   		 		   				  response[offset+4],response[offset+5],response[offset+6],response[offset+7] });

            	// macaddr is trimmed and must not be null, while iptouser is sent exactly as
            	// given.
            	byte[] re = sendMessage(7024, new String[] {serial.trim()}, new String[]{macaddr.trim(), iptouser});
            	return_value = getReturnValue(re);
            	if (return_value == 6088) return_value = 1;
        	}
        } 
    	return return_value;
    }

 }
