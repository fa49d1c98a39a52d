/*
 * Sends a 7093 message for a user ID once a 7013 lookup permits it, and returns the 7093 result as
 * an int. The decision rests on the 7013 result and, when that is 1, the card flag at byte 146. A
 * refusal gives 6088, and a null or short reply from either message gives 6206. No token-serial
 * lookup is done, so the ID goes out exactly as given. The response2 overloads attach a trimmed
 * key and a value to the 7093 message only.
 */
package ni.otp;

public class Proc00FA extends SendMessage {

  public Proc00FA() {
  }

  public static void main(String[] args) {
    if (args.length < 1) {
      System.out.println("No UserID specified ! ....");
      return;
    }
    int result = new Proc00FA().response(args[0]);

    System.out.println("UserID [" + args[0] + "] response..." + result);
  }

  public int response(String UID) {
    String configFile = "/ni/otp/AuthServer.cfg";
    String[] results  = getServerConfig(configFile);

    // Element 0 of the config array is used as ip, 1 as port and 2 as timeout.
    return response( UID, results[0], results[1], results[2] );
  }

  public int response(String UID, String ip, String port) {
    // The default timeout is 3000.
    return response( UID, ip, port, "3000" );
  }

/*************************************************
  1. 지정한 ip, port로 AS 서버 접속
  2. 7013 응답이 1(카드 상태 "D") 또는 6102일 때만 7093 메시지 전송
**************************************************/
  public int response(String UID, String ip, String port, String timeout) {
    int returnValue = 0;

    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    // The UID is sent untrimmed, with an empty second field.
    String[] contentStrs = { UID, "" };
    byte[] data = sendMessage( 7013, contentStrs );

    if ( (data == null) || ( data.length < 128 ) )
      returnValue = 6206;
    else {
      returnValue = DWORD2int( new byte[] { data[11], data[10], data[9], data[8] } );

      if  ( returnValue == 1 )
      {
        // Index 146 must exist before the card flag is read, so a reply of exactly 146 bytes still
        // gives 6206.
        if ( data.length <= 146 )
            return( 6206 );
        // The flag is decoded with the platform default charset and must be exactly "D" to go on.
        String cardflag = new String( new byte[] { data[146] } );

        if( cardflag.equals("D") ) {}
        else
            return( 6088 );
      }
      else if ( returnValue != 6102 ) return ( 6088 );

      // 7093 carries the UID followed by two empty fields.
      String[] contentStrs1 = { UID, "", "" };
      byte[] data1 = sendMessage( 7093, contentStrs1 );

      // The 7093 reply is read like the 7013 one: null or under 128 bytes gives 6206, otherwise
      // bytes 11 down to 8 go to DWORD2int.
      if( (data1 == null) || ( data1.length < 128 ) )
        returnValue = 6206;
      else
      {
           returnValue = DWORD2int( new byte[]{ data1[11], data1[10], data1[9], data1[8] } );

	   System.out.println( "(FA)Return Message from AuthServer : " + Integer.toString(returnValue) );
      }
    }

    return ( returnValue );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public int response2( String UID, String key, String value ) {
    String configFile = "/ni/otp/AuthServer.cfg";
    String[] results  = getServerConfig(configFile);

    return response2( UID, results[0], results[1], results[2], key, value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public int response2( String UID, String ip, String port, String key, String value ) {
    // The timeout defaults to 3000 here as well.
    return response2( UID, ip, port, "3000", key, value );
  }

/*************************************************
  1. 지정한 ip, port로 AS 서버 접속
  2. 추가 파라메타: key, value 로 AS에 전달
**************************************************/

    public int response2( String UID, String ip, String port, String timeout, String key, String value ) {
        int returnValue = 0;

        setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

        String[] contentStrs = { UID, "" };
        byte[] data = sendMessage( 7013, contentStrs );

        if ( (data == null) || ( data.length < 128 ) )
          returnValue = 6206;
        else {
          returnValue = DWORD2int( new byte[] { data[11], data[10], data[9], data[8] } );

          if  ( returnValue == 1 )
          {
            // The length check and flag test match the four-argument response.
            if ( data.length <= 146 )
                return( 6206 );
            String cardflag = new String( new byte[] { data[146] } );

          if( cardflag.equals("D") ) {}
          else
            return( 6088 );
          }
          else if ( returnValue != 6102 ) return ( 6088 );

          String[] contentStrs1 = { UID, "", "" };
          // The key is trimmed and the value sent as given; they accompany 7093 but not 7013.
          String[] addStrs = { key.trim(), value };
          byte[] data1 = sendMessage( 7093, contentStrs1, addStrs );

          if( (data1 == null) || ( data1.length < 128 ) )
            returnValue = 6206;
          else
          {
            returnValue = DWORD2int( new byte[] { data1[11], data1[10], data1[9], data1[8] } );

            System.out.println( "(FA)Return Message from AuthServer : " + Integer.toString(returnValue) );
          }
        }

        return ( returnValue );
   }

}
