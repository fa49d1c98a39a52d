/*
 * Sends message 7013 with a user id and an empty serial and folds the reply into one integer code.
 * A status other than 1 in bytes 8 to 11 is returned as is. Otherwise single-byte flags at offsets
 * 146 and 160 select a code, and 1 means no listed flag letter matched. Overloads read host, port
 * and timeout from /ni/otp/AuthServer.cfg or use a 3000 timeout, and response2 adds pin and
 * cardnumber as a second array.
 */
package ni.otp;

public class Proc00F2 extends SendMessage {
  public Proc00F2() {
  }
  public static void main(String args[]) {
    if (args.length<1) {
      System.out.println ("No UserID specified ! ....");
      return;
    }
    Proc00F2 obj = new Proc00F2();
    int ret = obj.response(args[0]);
    System.out.println ("UserID ["+args[0]+"] response..."+ret);
  }
  public int response(String id) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    return response (id,servr[0],servr[1],servr[2]);
  }
  public int response(String id, String host,String port) {
    return response (id,host,port,"3000");
  }
  public int response(String id, String host,String port,String timeout) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;

    ret = sendMessage (7013,new String[] {id,""});
    if (ret != null) {
      if (ret.length >=128) {
        int status = DWORD2int (new byte[] {ret[11],ret[10],ret[9],ret[8]});

        if (status!=1) {          //not 1 is error
          return status;
        }
        // Status flags are single bytes at offsets 146 and 160, so a shorter reply is a comm. error.
        if (ret.length <= 160) {
          return 6206; //comm. error
        }
        // Each flag is one byte decoded with the platform charset. The byte at 146 is tested
        // first, so a D there returns 6094 even when the byte at 160 is L.
        String seclok = new String (new byte[]{ret[146]});
        String dclose = new String (new byte[]{ret[160]});
        if (seclok.equals("D")) {
          return 6094;
        }else if (dclose.equals("D")) {
          return 6097;
        }else if (dclose.equals("L")) {
          return 6113;
        }else if (dclose.equals("S")) {
          return 6096;
        }
        // Any other pair of flag bytes, for example a space at both offsets, gives 1.
        return 1;
      }
    }
    return 6206; //comm. error    
  }
  public int response2(String id, String host,String port) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    // The config supplies the server, and this method's host and port go on as pin and cardnumber.
    return response2 (id,servr[0],servr[1],servr[2],host,port);
  }
  public int response2(String id, String host,String port, String pin,String cardnumber) {
    return response2 (id,host,port,"3000",pin,cardnumber);
  }
  public int response2(String id, String host,String port,String timeout,String pin,String cardnumber) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;
    ret = sendMessage (7013,new String[] {id,""},new String[]{pin.trim(),cardnumber});
    if (ret != null) {
      if (ret.length >=128) {
        int status = DWORD2int (new byte[] {ret[11],ret[10],ret[9],ret[8]});

        if (status!=1) {          //not 1 is error
          return status;
        }
        // The reply layout and the order of flag tests are the same as in response.
        if (ret.length <= 160) {
          return 6206; //comm. error
        }
        String seclok = new String (new byte[]{ret[146]});
        String dclose = new String (new byte[]{ret[160]});
        if (seclok.equals("D")) {
          return 6094;
        }else if (dclose.equals("D")) {
          return 6097;
        }else if (dclose.equals("L")) {
          return 6113;
        }else if (dclose.equals("S")) {
          return 6096;
        }
        return 1;
      }
    }
    return 6206; //comm. error    
  }  
}
