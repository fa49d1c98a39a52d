/*
 * Sends message 7011 to a server with a user id and a token serial and turns the reply into an
 * integer status. Overloads fill in what the caller leaves out, taking host, port and timeout from
 * /ni/otp/AuthServer.cfg or using a 3000 timeout, and each ends in a full overload that sets the
 * server and sends. The response2 family adds a second two-string array to the same message.
 */
package ni.otp;

public class Proc00F1 extends SendMessage {
  public Proc00F1() {
  }
  public static void main(String args[]) {
    // Only the serial's length is checked, so any eight characters pass.
    if (args.length<2) {
      System.out.println ("No UserID  & token serial specified ! ....");
      return;
    }else if (args[1].length()!=8) {
      System.out.println ("Not 8 digit ! for token ....");
      return;
    }
    Proc00F1 obj = new Proc00F1();
    int ret = obj.response(args[0],args[1]);
    System.out.println ("UserID ["+args[0]+"] response..."+ret);
  }
  public int response(String id, String SN) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    // An id without a dash gets the serial appended, so user01 with serial 12345678 becomes
    // user01-12345678.
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    return response (id,SN,servr[0],servr[1],servr[2]);
  }
  public int response(String id, String SN,String host,String port) {
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    return response (id,SN,host,port,"3000");
  }
  public int response(String id, String SN,String host,String port,String timeout) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;
    ret = sendMessage (7011,new String[] {id,SN});
    if (ret != null) {
      if (ret.length >=128) {
        // The status is built from reply bytes 8 to 11, handed to DWORD2int from offset 11 down to
        // 8.
        return DWORD2int (new byte[]{ret[11],ret[10],ret[9],ret[8]});
       }
    }
    return 6206; //comm. error    
  }
  public int response2(String id, String SN,String host,String port) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    // The config supplies the server, and this method's host and port go on as the pin and
    // cardnumber arguments.
    return response2 (id,SN,servr[0],servr[1],servr[2],host,port);
  }
  public int response2(String id, String SN,String host,String port,String timeout,String pin) {
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    // The timeout is fixed at 3000, and the fifth and sixth arguments shift into the pin and
    // cardnumber slots.
    return response2(id, SN,host, port,"3000",timeout,pin);
  }
  public int response2(String id, String SN,String host,String port,String timeout, String pin,String cardnumber) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;
    // pin is trimmed before sending, so a null pin throws NullPointerException.
    ret = sendMessage (7011,new String[] {id,SN},new String[]{pin.trim(),cardnumber});
    if (ret != null) {
      if (ret.length >=128) {
        return DWORD2int (new byte[]{ret[11],ret[10],ret[9],ret[8]});
       }
    }
    return 6206; //comm. error    
  }  
}
