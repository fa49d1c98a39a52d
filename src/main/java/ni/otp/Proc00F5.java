/*
 * Runs the same two-stage check as Proc00F4 but sends message 7025 as its second request. An id
 * without "-" is first completed with an 8-character serial from Proc00F2A. The final method then
 * targets a server and sends message 7013. When that status is 1 and neither the card flag nor the
 * user flag is "D", the 8-byte serial from the reply goes out in message 7025. No user flag ends
 * the check early here, and response2 adds a MAC address and client IP to the second message.
 */
package ni.otp;

public class Proc00F5 extends SendMessage {

    /**
     * Prints the code from the config-file route for the first argument, or a notice and nothing
     * else when no argument is given.
     */
    public static void main(String[] args) {
    	if (args.length < 1) {
    		System.out.println("No userid specified ! ....");
    		return;
    	}

        int m = (new Proc00F5()).response(args[0]);
        
        System.out.println("userid ["+args[0]+"] response..."+m);
    }
    
    public int response(String userid) {
		// Entries 0, 1 and 2 of the config are passed on as ip, port and timeout.
		String[] serverInfo = getServerConfig("/ni/otp/AuthServer.cfg");
    	
    	// Any "-" in the id bypasses Proc00F2A.
    	if (userid.indexOf("-") >= 0) {
    		return this.response(userid, serverInfo[0],serverInfo[1],serverInfo[2]);
    	} else {
    		// The lookup reply decides the path: one element is a code to return, any length
    		// besides one or two is 6102.
    		String[] pass2 = (new Proc00F2A()).response(userid+"-");
    		if (pass2.length == 1) {
    			return Integer.parseInt(pass2[0]);
    		} else if (pass2.length != 2) {
    			return 6102;
    		}
    		// A first element of any length but 8 is parsed as a code; for example {"12345678", x}
    		// turns "abc" into "abc-12345678".
    		if (pass2[0].length() != 8) {
    			return Integer.parseInt(pass2[0]);
    		}
    		userid = userid + "-" + pass2[0];
    	}
    	return this.response(userid, serverInfo[0],serverInfo[1],serverInfo[2]);
    }
    
    /**
     * The lookup and the request share the given server, and the timeout is fixed at "3000".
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
    	// A non-numeric port or timeout makes parseInt throw before any message is sent.
    	this.setServerValue(ip, Integer.parseInt(port), Integer.parseInt(timeout));

        // A null reply or one under 128 bytes returns 6206.
        byte[] response = sendMessage(7013, new String[] {userid.trim(),""});
        if (response == null || response.length < 128) return 6206;
        
        // The status comes from bytes 8 to 11 fed to DWORD2int in reverse order; anything but 1 is
        // returned unchanged.
        int return_value = DWORD2int(new byte[]{response[11],response[10],response[9],response[8]});
        
        if (return_value == 1) {
        	// The flag at index 160 needs at least 161 bytes, so a 140-byte reply gets 6206 here
        	// although it passed the first check.
        	if (response.length <= 160) return 6206;
        	// Card flag "D" gives 6094 before the user flag is looked at.
        	String cardflag = new String(new byte[]{response[146]});
        	String userflag = new String(new byte[]{response[160]});
        	if (cardflag.equals("D")) {
        		return 6094;
        	} else if (userflag.equals("D")) {
        		return 6097;
        	} else {
        		// Every user flag except "D", including "L", reaches the second message.
        		int offset = 150;
            	String serial = new String(new byte[]{response[offset],response[offset+1],response[offset+2],response[offset+3],
        	   		 		   				  response[offset+4],response[offset+5],response[offset+6],response[offset+7] });
            	// Bytes 150 to 157 form the serial, trimmed before they are sent.
            	byte[] re = sendMessage(7025, new String[] {serial.trim()});
            	return_value = getReturnValue(re);
            	// A 6088 from the second message is turned into 1.
            	if (return_value == 6088) return_value = 1;
        	}
        } 
    	return return_value;
    }

    public int response2(String userid, String ip, String port) {
		// The config file names the server, so the caller's ip and port appear only in the second
		// message.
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
     * ip and port address the server for the lookup and the request, with the timeout fixed at
     * "3000".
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
        
        // The flag logic is the same as in response; only the extra fields on 7025 differ.
        if (return_value == 1) {
        	if (response.length <= 160) return 6206;
        	String cardflag = new String(new byte[]{response[146]});
        	String userflag = new String(new byte[]{response[160]});
        	if (cardflag.equals("D")) {
        		return 6094;
        	} else if (userflag.equals("D")) {
        		return 6097;
        	} else {
        		int offset = 150;
            	String serial = new String(new byte[]{response[offset],response[offset+1],response[offset+2],response[offset+3],
        	   		 		   				  response[offset+4],response[offset+5],response[offset+6],response[offset+7] });

            	// macaddr is trimmed, so it must be non-null; iptouser goes out untrimmed.
            	byte[] re = sendMessage(7025, new String[] {serial.trim()}, new String[]{macaddr.trim(), iptouser});
            	return_value = getReturnValue(re);
            	if (return_value == 6088) return_value = 1;
        	}
        } 
    	return return_value;
    }

 }
