/*
 * Removes a user's token with message 7015 and then deletes the user's niusers row through SQL
 * sent as message 6984, returning the 7015 status. Before that, an id without a dash is completed
 * by asking Proc00F2A for the user's records. A single returned string is parsed as the result
 * code, and a pair whose first string has eight characters supplies the serial to append.
 * Overloads read host, port and timeout from /ni/otp/AuthServer.cfg or use a 3000 timeout, and
 * response2 adds pin and cardnumber.
 */
package ni.otp;

public class Proc00F3 extends SendMessage {
  public Proc00F3() {
  }
  public static void main(String args[]) {
    if (args.length<1) {
      System.out.println ("No UserID specified ! ....");
      return;
    }
    Proc00F3 obj = new Proc00F3();
    int ret = obj.response(args[0]);
    System.out.println ("UserID ["+args[0]+"] response..."+ret);
  }
  //doubles single quotes so a value stays inside its SQL string literal
  private static String sqlText(String value) {
    return value == null ? null : value.replace("'", "''");
  }
  public int response(String id) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    // Proc00F2A is given the id with a trailing dash, such as user01-, and reads the config
    // itself.
    if (id.indexOf("-")<0) {
      String[] reply = null;
      //F2A
      reply = new Proc00F2A().response (id +"-");
      // A single string is a status from Proc00F2A, including its 6206 comm. error, and is
      // returned as this method's code.
      if (reply.length==1) {
        return Integer.parseInt(reply[0]);
      }else if (reply.length==2) {
        // With one record, an eight-character first string is taken as the serial, so user01
        // becomes user01-12345678; any other length is parsed as the code.
        if (reply[0].length() != 8) {
          return Integer.parseInt(reply[0]);
        }else {
          id +="-"+reply[0];
        }
      }else {
        // 6102 is returned for every other reply count. A user with several records yields
        // multiples of two, so they end here.
        return 6102;
      }
    }
    return response (id,servr[0],servr[1],servr[2]);
  }
  /**
   * The lookup uses the three-argument Proc00F2A.response, so it runs with that method's 3000
   * timeout.
   */
  public int response(String id,String host,String port) {
    if (id.indexOf("-")<0) {
      String[] reply = null;
      //F2A
      reply = new Proc00F2A().response (id +"-",host,port);
      if (reply.length==1) {
        return Integer.parseInt(reply[0]);
      }else if (reply.length==2) {
        if (reply[0].length() != 8) {
          return Integer.parseInt(reply[0]);
        }else {
          id +="-"+reply[0];
        }
      }else {
        return 6102;
      }
    }
    return response (id,host,port,"3000");
  }
  public int response(String id, String host,String port,String timeout) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;
    ret = sendMessage (7015,new String[] {id,""});
    if (ret != null) {
      if (ret.length >=128) {
        int status = DWORD2int (new byte[] {ret[11],ret[10],ret[9],ret[8]});
       
        //remove the user from niusers
        String sql = "delete from niusers where uid = '"+sqlText(id)+"'";
        // The delete is sent whatever the status is, and its reply is not examined.
        sendMessage(6984,new String[] {sql});
        
        return status;
      }
    }
    return 6206; //comm. error    
  }

  public int response2(String id, String host,String port) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    if (id.indexOf("-")<0) {
      String[] reply = null;
      //F2A
      reply = new Proc00F2A().response (id +"-");
      if (reply.length==1) {
        return Integer.parseInt(reply[0]);
      }else if (reply.length==2) {
        if (reply[0].length() != 8) {
          return Integer.parseInt(reply[0]);
        }else {
          id +="-"+reply[0];
        }
      }else {
        return 6102;
      }
    }
    // The config supplies the server, and this method's host and port go on as pin and cardnumber.
    return response2 (id,servr[0],servr[1],servr[2],host,port);
  }
  /**
   * The serial is resolved through Proc00F2A.response, not response2, so pin and cardnumber are
   * not sent with the lookup.
   */
  public int response2(String id,String host,String port,String pin,String cardnumber) {
    if (id.indexOf("-")<0) {
      String[] reply = null;
      //F2A
      reply = new Proc00F2A().response (id +"-",host,port);
      if (reply.length==1) {
        return Integer.parseInt(reply[0]);
      }else if (reply.length==2) {
        if (reply[0].length() != 8) {
          return Integer.parseInt(reply[0]);
        }else {
          id +="-"+reply[0];
        }
      }else {
        return 6102;
      }
    }
    return response2(id, host,port, "3000",pin,cardnumber);
  }
  public int response2(String id,String host,String port,String timeout,String pin,String cardnumber) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;
    ret = sendMessage (7015,new String[] {id,""},new String[]{pin.trim(),cardnumber});
    if (ret != null) {
      if (ret.length >=128) {
        int status = DWORD2int (new byte[] {ret[11],ret[10],ret[9],ret[8]});
        
        //remove the user from niusers
        String sql = "delete from niusers where uid = '"+sqlText(id)+"'";
        sendMessage(6984,new String[] {sql});

        return status;
      }
    }
    return 6206; //comm. error    
  }  
}
