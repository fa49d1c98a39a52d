/*
 * Asks the auth server, with one 7092 message, for an 8-byte value for a user. It returns that
 * value as a String, or "E" followed by the numeric result when the value is not returned. The
 * message carries the UID, an si value that defaults to "300", and the fixed field "01". Shorter
 * overloads fill ip, port and timeout from the config file or use a 3000 timeout. Overloads are
 * told apart by argument count alone, so the five-string response2 takes ip and port, not si.
 */
package ni.otp;

public class Proc00FB extends SendMessage {

  public Proc00FB() {
  }

  public static void main(String[] args) {
    if (args.length < 1) {
      System.out.println("No UserID specified ! ....");
      return;
    }
    String result = new Proc00FB().response(args[0]);
    System.out.println("UserID [" + args[0] + "] response..." + result);
  }

  public String response(String UID) {
    // The empty si is replaced with "300" further down.
    return response( UID, "" );
  }

  public String response(String UID, String si) {
    String configFile = "/ni/otp/AuthServer.cfg";
    String[] results  = getServerConfig(configFile);

    // Element 0 of the config array is used as ip, 1 as port and 2 as timeout.
    return response( UID, si, results[0], results[1], results[2] );
  }

  /**
   * Here the second argument is the ip, not si. This overload differs from
   * response(UID, si, ip, port) only by argument count.
   */
  public String response(String UID, String ip, String port) {
    return response( UID, "", ip, port, "3000" );
  }

  /* 지정한 ip, port로 AS 서버에 7092 메시지 전송 */
  public String response(String UID, String si, String ip, String port) {
    return response( UID, si, ip, port, "3000" );
  }

  public String response(String UID, String si, String ip, String port, String timeout) {
    int returnValue = 0;
    String value = "";

    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    // Both null and "" select "300"; a string of spaces is kept as is.
    if (si == null || si.length() == 0) {
        si = "300";
    }
    String[] contentStrs = { UID, si, "01" };
    byte[] data = sendMessage( 7092, contentStrs );

    // A null or under-128-byte reply gives "E6206". Otherwise bytes 11 down to 8 go to DWORD2int,
    // and a result other than 1 is returned as, for example, "E6102".
    if ( (data != null) && (data.length >= 128) ) {
	returnValue = DWORD2int( new byte[] { data[11], data[10], data[9], data[8] } );

	System.out.println( "(FB)Return Message from AuthServer : " + Integer.toString(returnValue) );

	if  ( returnValue == 1 ) {
	    // The value is the bytes at offsets 150 to 157, decoded with the platform default charset
	    // and returned untrimmed.
	    int pos = 150;

	    byte[] res1 = new byte[8];
			  res1[0] = data[pos];
			  res1[1] = data[pos+1];
			  res1[2] = data[pos+2];
			  res1[3] = data[pos+3];
			  res1[4] = data[pos+4];
			  res1[5] = data[pos+5];
			  res1[6] = data[pos+6];
			  res1[7] = data[pos+7];
			  value = new String(res1);
	}
        else
	    value = "E"+String.valueOf(returnValue);
    }
    else
        value = "E6206";

    return ( value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public String response2( String UID, String key, String value ) {
    // An empty si is passed, so "300" applies later.
    return response2( UID, "", key, value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public String response2( String UID, String si, String key, String value ) {
    String configFile = "/ni/otp/AuthServer.cfg";
    String[] results  = getServerConfig(configFile);

    return response2( UID, si, results[0], results[1], results[2], key, value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public String response2( String UID, String ip, String port, String key, String value ) {
    // Five strings mean UID, ip, port, key and value; si is left empty, so "300" is used.
    return response2( UID, "", ip, port, "3000", key, value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public String response2( String UID, String si, String ip, String port, String key, String value ) {
    return response2( UID, si, ip, port, "3000", key, value );
  }

/*************************************************
  1. 지정한 ip, port로 AS 서버 접속
  2. 추가 파라메타: key, value 로 AS에 전달
**************************************************/
  public String response2( String UID, String si, String ip, String port, String timeout, String key, String value ) {
    int returnValue = 0;
    // The parameter named value holds the extra parameter here, so the result is kept in
    // value_ret.
    String value_ret = "";

    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    if (si == null || si.length() == 0) {
        si = "300";
    }
    String[] contentStrs = { UID, si, "01" };
    // The key is trimmed and the value sent unchanged, together with the same three content fields
    // as in response.
    byte[] data = sendMessage( 7092, contentStrs, new String[]{key.trim(), value} );

    // Result handling matches the five-argument response: "E" plus the code on failure, the 8
    // bytes from 150 on success.
    if ( (data != null) && (data.length >= 128) ) {
	returnValue = DWORD2int( new byte[] { data[11], data[10], data[9], data[8] } );

	System.out.println( "(FB)Return Message from AuthServer : " + Integer.toString(returnValue) );

	if  ( returnValue == 1 ) {
	    int pos = 150;

	    byte[] res1 = new byte[8];
			  res1[0] = data[pos];
			  res1[1] = data[pos+1];
			  res1[2] = data[pos+2];
			  res1[3] = data[pos+3];
			  res1[4] = data[pos+4];
			  res1[5] = data[pos+5];
			  res1[6] = data[pos+6];
			  res1[7] = data[pos+7];
			  value_ret = new String(res1);
	}
    else
	value_ret = "E"+String.valueOf(returnValue);
    }
    else
    value_ret = "E6206";

    return ( value_ret );
  }
}
