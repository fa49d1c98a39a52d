/*
 * Activates a token for a user in three server round trips: a NIPTOKEN lookup of the serial sent
 * as SQL in message 6984, an OTP check with message 7027, and registration with message 7011. Only
 * when the check returns status 1 does it register, insert a niusers row through another 6984
 * message and return the 7011 status. Overloads without a server read host, port and timeout from
 * /ni/otp/AuthServer.cfg, and others use a 3000 timeout. The response2 family also filters the
 * lookup by niDistLoca and carries dim and locat into registration and the row.
 */
package ni.otp;

public class Proc00F1A extends SendMessage {
  public Proc00F1A() {
  }
  public static void main(String args[]) {
    if (args.length<3) {
      System.out.println ("No UserID  & token serial specified ! ....");
      return;
    }else if (args[1].length()!=8 || args[2].length()!=8) {
      System.out.println ("Not 8 digit ! for token ....");
      return;
    }
    Proc00F1A obj = new Proc00F1A();
    int ret = obj.response(args[0],args[1],args[2]);
    System.out.println ("UserID ["+args[0]+"] response..."+ret);
  }
  //doubles single quotes so a value stays inside its SQL string literal
  private static String sqlText(String value) {
    return value == null ? null : value.replace("'", "''");
  }
  public int response(String id, String SN,String OTP) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    return response (id,SN,OTP,servr[0],servr[1],servr[2]);
  }
  public int response(String id, String SN,String OTP,String host,String port) {
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    return response (id,SN,OTP,host,port,"3000");
  }
  public int response(String id, String SN,String OTP,String host,String port,String timeout) {
    // Integer.parseInt throws NumberFormatException for a non-numeric port or timeout, before any
    // message is sent.
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    System.out.println (host+".."+Integer.parseInt(port));
    System.out.println (id+"..");
    // The serial is quoted through sqlText, and the whole query string is the only element of the
    // 6984 message.
    String query ="SELECT niRes2 from NIPTOKEN where niSerial = '"+sqlText(SN)+"'";
    byte[] ret = sendMessage(6984, new String[] {query});
    if (ret == null || ret.length < 128) {
      return 6206; //comm. error
    }
    System.out.println ("ret.length = "+ret.length);
    // A lookup reply under 150 bytes is taken to mean no NIPTOKEN row for this serial, and the
    // method returns 6299 before the OTP is checked.
    if (ret.length<150){
      return 6299;
    }
    byte[] ret2;
    // The serial, the OTP and a fixed "500" are sent; any status other than 1 is returned
    // unchanged, and registration and the insert are skipped.
    ret2 = sendMessage (7027,new String[]{SN,OTP,"500"});
    if (ret2 != null) {
      if (ret2.length >=128) {
        int status = DWORD2int (new byte[] {ret2[11],ret2[10],ret2[9],ret2[8]});
        System.out.println ("(F1)Return Message from AuthServer : "+Integer.toString(status));
        if (status != 1) {
          return status;
        }else {
          //register the token and record the user in niusers
          byte[] retu = sendMessage (7011,new String[] {id,SN});
          if (retu != null) {
            if (retu.length >=128) {
              int rets =  DWORD2int (new byte[]{retu[11],retu[10],retu[9],retu[8]});  //ok = 1
              String secuser = "999";
              String real_name = "system";
              // The row is inserted whatever rets holds, and the reply to this 6984 message is not
              // examined. uid is the dashed id, companycode is 999, ubuild and res3 both hold
              // system, udate comes from getSystemDate(0), and the N'...' literals are
              // national-character strings.
              String sql = "INSERT INTO niusers (uid,upass,uallowed,businesscode,companycode,udate,uname,ubuild,ugroup,urel,initials,niApproveStatus,niApproveData,res2,res3)"
                  + "VALUES ('"+sqlText(id)+"','','','','"+sqlText(secuser)+"','"+getSystemDate(0)+"',N'',N'"+sqlText(real_name)+"',N'動態密碼卡','1','1','ok','','','"+sqlText(real_name)+"')";
              sendMessage(6984,new String[] {sql});
              System.out.println (sql+"..");
              return rets;
            }
          }
          return 6206; //comm. error
        }
      }
    }
    return 6206; //comm. error
  }
  public int response2(String id, String SN, String OTP, String dim, String locat) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    return response2 (id,SN,OTP,servr[0],servr[1],servr[2],dim,locat);
  }
  public int response2(String id, String SN, String OTP, String host, String port, String timeout,String dim) {
    if (id.indexOf("-")<0) {
      id +="-"+SN;
    }
    // The timeout is fixed at 3000, and the sixth and seventh arguments shift into the dim and
    // locat slots.
    return response2(id, SN, OTP, host,port,"3000",timeout,dim);
  }
  public int response2(String id, String SN, String OTP, String host, String port, String timeout,String dim,String locat) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));

    // Unlike response, the lookup also requires niDistLoca to equal locat, so the 128- and
    // 150-byte checks below apply to that narrower match.
    String query ="SELECT niRes2 from NIPTOKEN where niSerial = '"+sqlText(SN)+"' and niDistLoca ='"+sqlText(locat)+"'";
    byte[] ret = sendMessage(6984, new String[] {query});
    if (ret == null || ret.length < 128) {
      return 6206; //comm. error
    }
    if (ret.length<150){
      return 6299;
    }
    byte[] ret2;
    ret2 = sendMessage (7027,new String[]{SN,OTP,"500"});
    if (ret2 != null) {
      if (ret2.length >=128) {
        int status = DWORD2int (new byte[] {ret2[11],ret2[10],ret2[9],ret2[8]});
        if (status != 1) {
          return status;
        }else {
          //register the token and record the user in niusers
          byte[] retu = sendMessage (7011,new String[] {id,SN},new String[]{dim.trim(),locat});
          if (retu != null) {
            if (retu.length >=128) {
              int rets =  DWORD2int (new byte[]{retu[11],retu[10],retu[9],retu[8]});  //ok = 1
              // Here companycode takes locat, and ubuild and res3 take dim, in place of the fixed
              // values used by response.
              String secuser = locat;
              String real_name = dim;
              String sql = "INSERT INTO niusers (uid,upass,uallowed,businesscode,companycode,udate,uname,ubuild,ugroup,urel,initials,niApproveStatus,niApproveData,res2,res3)"
                  + "VALUES ('"+sqlText(id)+"','','','','"+sqlText(secuser)+"','"+getSystemDate(0)+"',N'',N'"+sqlText(real_name)+"',N'動態密碼卡','1','1','ok','','','"+sqlText(real_name)+"')";
              sendMessage(6984,new String[] {sql});
              return rets;
            }
          }
          return 6206; //comm. error
        }
      }
    }
    return 6206; //comm. error
  }
}
