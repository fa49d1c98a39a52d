/*
 * Runs the two-stage user check with Proc00F4's structure, sending message 7022 as its second
 * request. Ids without "-" are completed through Proc00F2A with an 8-character serial. The final
 * method then sends message 7013 to the chosen server. A status of 1 is narrowed by flags in the
 * reply: card flag "D" gives 6094, user flag "D" 6097, "L" 6113 and "S" 1. Any other user flag
 * sends the reply's 8-byte serial as message 7022, and response2 adds a MAC address and client IP
 * to that message.
 */
package ni.otp;

public class Proc00F6 extends SendMessage {

    /**
     * Given a user id as first argument, prints its result code via the config-file route; with
     * none it prints a notice and stops.
     */
    public static void main(String[] args) {
    	if (args.length < 1) {
    		System.out.println("No userid specified ! ....");
    		return;
    	}

        int m = (new Proc00F6()).response(args[0]);
        
        System.out.println("userid ["+args[0]+"] response..."+m);
    }
    
    public int response(String userid) {
		// ip, port and timeout are read from config entries 0, 1 and 2.
		String[] serverInfo = getServerConfig("/ni/otp/AuthServer.cfg");
    	
    	// An id holding "-" anywhere is taken as already carrying its serial.
    	if (userid.indexOf("-") >= 0) {
    		return this.response(userid, serverInfo[0],serverInfo[1],serverInfo[2]);
    	} else {
    		// From the lookup, one element means an error code to return, and a length other than
    		// one or two means 6102.
    		String[] pass2 = (new Proc00F2A()).response(userid+"-");
    		if (pass2.length == 1) {
    			return Integer.parseInt(pass2[0]);
    		} else if (pass2.length != 2) {
    			return 6102;
    		}
    		// Only an 8-character first element is used as the serial; {"77", x} returns 77, while
    		// {"12345678", x} makes "abc" into "abc-12345678".
    		if (pass2[0].length() != 8) {
    			return Integer.parseInt(pass2[0]);
    		}
    		userid = userid + "-" + pass2[0];
    	}
    	return this.response(userid, serverInfo[0],serverInfo[1],serverInfo[2]);
    }
    
    /**
     * Server given by the caller, timeout fixed at "3000"; the lookup goes to the same server.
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
    	// port and timeout are parsed before anything is sent, so a non-numeric string throws
    	// NumberFormatException here.
    	this.setServerValue(ip, Integer.parseInt(port), Integer.parseInt(timeout));

        // 6206 covers both a missing reply and one shorter than 128 bytes.
        byte[] response = sendMessage(7013, new String[] {userid.trim(),""});
        if (response == null || response.length < 128) return 6206;
        
        // DWORD2int receives bytes 11, 10, 9 and 8 in that order; a status other than 1 is
        // returned directly.
        int return_value = DWORD2int(new byte[]{response[11],response[10],response[9],response[8]});
        
        if (return_value == 1) {
        	// Byte 160 must exist, so a reply of 128 to 160 bytes still ends in 6206.
        	if (response.length <= 160) return 6206;
        	// The card flag is tested first, then the user flag, each as a one-byte string in the
        	// platform charset.
        	String cardflag = new String(new byte[]{response[146]});
        	String userflag = new String(new byte[]{response[160]});
        	if (cardflag.equals("D")) {
        		return 6094;
        	} else if (userflag.equals("D")) {
        		return 6097;
        	} else if (userflag.equals("L")) {
        		return 6113;
        	} else if (userflag.equals("S")) {
        		return 1;
        	} else {
        		// Reached for any user flag other than "D", "L" or "S"; the 8 bytes at 150 to 157
        		// become the serial.
        		int offset = 150;
            	String serial = new String(new byte[]{response[offset],response[offset+1],response[offset+2],response[offset+3],
        	   		 		   				  response[offset+4],response[offset+5],response[offset+6],response[offset+7] });

            	// The serial is trimmed before being sent as message 7022.
            	byte[] re = sendMessage(7022, new String[] {serial.trim()});
            	return_value = getReturnValue(re);
            	// 6088 from message 7022 counts as 1.
            	if (return_value == 6088) return_value = 1;
        	}
        } 
    	return return_value;
    }

    public int response2(String userid, String ip, String port) {
		// setServerValue gets the config server; the caller's ip and port are forwarded only in
		// the second message.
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
    		userid = userid + "-" + pass2[0];
    	}
    	return this.response2(userid, serverInfo[0],serverInfo[1],serverInfo[2], ip, port);
    }
    
    /**
     * Both the lookup and the request use the given server, with the timeout fixed at "3000".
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
        
        // The same flag mapping as response applies; only the 7022 request carries extra fields.
        if (return_value == 1) {
        	if (response.length <= 160) return 6206;
        	String cardflag = new String(new byte[]{response[146]});
        	String userflag = new String(new byte[]{response[160]});
        	if (cardflag.equals("D")) {
        		return 6094;
        	} else if (userflag.equals("D")) {
        		return 6097;
        	} else if (userflag.equals("L")) {
        		return 6113;
        	} else if (userflag.equals("S")) {
        		return 1;
        	} else {
        		int offset = 150;
            	String serial = new String(new byte[]{response[offset],response[offset+1],response[offset+2],response[offset+3],
        	   		 		   				  response[offset+4],response[offset+5],response[offset+6],response[offset+7] });

            	// macaddr is trimmed and so cannot be null; iptouser is sent as given.
            	byte[] re = sendMessage(7022, new String[] {serial.trim()}, new String[]{macaddr.trim(), iptouser});
            	return_value = getReturnValue(re);
            	if (return_value == 6088) return_value = 1;
        	}
        } 
    	return return_value;
    }

 }
