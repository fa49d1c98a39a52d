/*
 * Unregisters a user's token with message 7014 and then deletes that user's niusers row through
 * SQL sent as message 6984. Overloads take the server from /ni/otp/AuthServer.cfg or use a 3000
 * timeout, and an id without a dash gets -serial appended before either message is sent. The
 * response2 family adds a second array holding pin and cardnumber. A null reply or one under 128
 * bytes gives 6206, and no delete is sent.
 */
package ni.otp;

public class Proc00F1R extends SendMessage {
  public Proc00F1R() {
  }
  public static void main(String args[]) {
    // Unlike Proc00F1, the serial's length is not checked here.
    if (args.length<2) {
      System.out.println ("No UserID  & token serial specified ! ....");
      return;
    }
    Proc00F1R obj = new Proc00F1R();
    int ret = obj.response(args[0],args[1]);
    System.out.println ("UserID ["+args[0]+"] response..."+ret);
  }
  //doubles single quotes so a value stays inside its SQL string literal
  private static String sqlText(String value) {
    return value == null ? null : value.replace("'", "''");
  }
  public int response(String id, String SN) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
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
    ret = sendMessage (7014,new String[] {id,SN});
    if (ret != null) {
      if (ret.length >=128) {
      	// The delete is sent whatever this status is, and its reply is ignored; the 7014 status is
      	// returned.
      	int status = DWORD2int (new byte[] {ret[11],ret[10],ret[9],ret[8]});
        //remove the user from niusers
        String sql = "delete from niusers where uid = '"+sqlText(id)+"'";
        sendMessage(6984,new String[] {sql});
        return status;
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
    // cardnumber of the seven-argument overload.
    return response2 (id,SN,servr[0],servr[1],servr[2],host,port);
  }
  public int response2(String id, String SN,String host,String port,String timeout,String pin) {
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    return response2(id, SN,host, port,"3000",timeout,pin);
  }
  public int response2(String id, String SN,String host,String port,String timeout, String pin,String cardnumber) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;
    // Only the serial sent in this message is trimmed; an id built earlier keeps any spaces, and
    // the delete uses that id.
    ret = sendMessage (7014,new String[] {id,SN.trim()},new String[]{pin.trim(),cardnumber});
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
