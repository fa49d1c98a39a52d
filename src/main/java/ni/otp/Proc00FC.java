/*
 * Gets a one-time code for a user from the auth server and returns it as a String, or "E" followed
 * by a numeric result code on failure. A 7013 message fetches the user's record. From a result of
 * 1, the card flag at byte 146, the user flag at byte 160 and the 8-byte serial at 150 to 157 are
 * read. A 7071 message with that serial then returns the code as a length byte followed by the
 * code bytes. Shorter overloads complete IDs without "-" through Proc00F2A and fill in connection
 * settings; response2 attaches a key and value to 7071 only.
 */
package ni.otp;

import java.nio.ByteBuffer;

public class Proc00FC extends SendMessage {

  public Proc00FC() {
  }

  public static void main(String[] args) {
    if (args.length < 1) {
      System.out.println("No UserID specified ! ....");
      return;
    }
    String result = new Proc00FC().response(args[0]);
    System.out.println("UserID [" + args[0] + "] response..." + result);
  }

  public String response(String UID) {
      String configFile = "/ni/otp/AuthServer.cfg";
      // Element 0 of the config array is used as ip, 1 as port and 2 as timeout.
      String[] results  = getServerConfig(configFile);

      /* 사용자 ID에 토큰 시리얼이 없으면 조회하여 "-" 뒤에 붙임 */
      if ( UID.indexOf("-") < 0 ) {
          Proc00F2A proc00F2A = new Proc00F2A();
          // Lookup failures are returned as text, so a one-element reply {"6102"} gives "E6102"
          // instead of an int.
          String[] params = proc00F2A.response( UID + "-" );

          if ( params.length == 1 ) {
            return "E" + params[0];
        } else if ( params.length == 2 ) {
            if ( params[0].length() == 8 ) {
              UID += "-" + params[0];
        } else {
            return "E" + params[0];
        }
      } else {
            // Any element count other than one or two gives "E6102".
            return "E" + 6102;
      }

    }
    return response( UID, results[0], results[1], results[2] );
  }

  /* 지정한 ip, port로 7071 메시지를 AS로 전송 */
  public String response(String UID, String ip, String port) {
    if ( UID.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      // The serial lookup here goes to the given ip and port; the code request then uses a 3000
      // timeout.
      String[] params = proc00F2A.response( UID + "-", ip, port );

      if ( params.length == 1 ) {
        return "E" + params[0];
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          UID += "-" + params[0];
        } else {
          return "E" + params[0];
        }
      } else {
        return "E" + 6102;
      }

    }
    return response( UID, ip, port, "3000" );
  }

/******************************************************
  1. AS 서버로부터 사용자 인증번호 발급 메소드
  ----> 지정한 ip, port로 AS 서버 접속
 *****************************************************/
  public String response(String UID, String ip, String port, String timeout) {

    int returnValue = 0;
    String value = "";

    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    // The ID is trimmed and sent with an empty second field; this overload does no serial lookup
    // of its own.
    String[] contentStrs = { UID.trim(), "" };
    byte[] data = sendMessage( 7013, contentStrs );

    if ( (data != null) && (data.length >= 128) ) {
        returnValue = DWORD2int( new byte[] { data[11], data[10], data[9], data[8] } );

        // Only a 7013 result of 1 goes on; any other result comes back as "E" plus that number.
        if  ( returnValue == 1 )
        {
            // Byte 160 must exist before either flag is read, so a reply of 160 bytes or fewer
            // gives "E6206".
            if ( data.length <= 160 )
                return( "E6206" );
            String cardflag = new String( new byte[] { data[146], } );
            String userflag = new String( new byte[] { data[160], } );

            // Only "D" flags stop the request here. There is no "L" check, so a user flagged "L"
            // still gets a code.
            if( cardflag.equals("D") )
                return( "E6094" );
            if( userflag.equals("D") )
                return( "E6097" );

            // The serial is taken from bytes 150 to 157 and trimmed before it is sent with 7071.
            int posv = 150;
            String SerialId = new String( new byte[] { data[posv],  data[posv+1],  data[posv+2],  data[posv+3],  data[posv+4],
                                          data[posv+5],  data[posv+6],  data[posv+7]
                                                     } );

            System.out.println( "Return Token Serail : " + SerialId );

            String[] contentStrs1 = { SerialId.trim() };
            byte[] data1 = sendMessage( 7071, contentStrs1 );

        // A null or under-128-byte 7071 reply gives "E6206"; otherwise getReturnValue supplies the
        // result.
        if( data1 == null || data1.length < 128 ) {
            value = "E6206";
        } else {
            returnValue = getReturnValue( data1 );

            if  ( returnValue == 1 ) {
                posv = 144;

                /* 길이 1바이트 뒤 2바이트 위치부터 인증번호 */
                int oTPL_length = (data1[posv] & 0xff); posv+=2;

                // The buffer is exactly the code length, so array() holds only the code bytes,
                // which are decoded with the platform default charset.
                ByteBuffer buf = ByteBuffer.allocate( oTPL_length );
                buf.put( data1, posv, oTPL_length );

                value = new String( buf.array() );
            } else
                value = "E"+String.valueOf(returnValue);
        }
    } else
        value = "E"+String.valueOf(returnValue);
    } else
        value = "E6206";

    return ( value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public String response2( String UID, String key, String value ) {
      String configFile = "/ni/otp/AuthServer.cfg";
      String[] results  = getServerConfig(configFile);
      if ( UID.indexOf("-") < 0 ) {
          Proc00F2A proc00F2A = new Proc00F2A();
          // Lookup errors come back as "E" plus the element, as in response.
          String[] params = proc00F2A.response( UID + "-" );

          if ( params.length == 1 ) {
              return "E" + params[0];
          } else if ( params.length == 2 ) {
              if ( params[0].length() == 8 ) {
                  UID += "-" + params[0];
        } else {
            return "E" + params[0];
        }
      } else {
            return "E" + 6102;
      }

    }
      return response2( UID, results[0], results[1], results[2], key, value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public String response2( String UID, String ip, String port, String key, String value ) {
      if ( UID.indexOf("-") < 0 ) {
          Proc00F2A proc00F2A = new Proc00F2A();
          String[] params = proc00F2A.response( UID + "-", ip, port );

          if ( params.length == 1 ) {
              return "E" + params[0];
          } else if ( params.length == 2 ) {
              if ( params[0].length() == 8 ) {
                  UID += "-" + params[0];
        } else {
            return "E" + params[0];
        }
      } else {
            return "E" + 6102;
      }

    }
      // The timeout defaults to 3000 before delegating.
      return response2( UID, ip, port, "3000", key, value );
  }

/*************************************************
  1. 지정한 ip, port로 AS 서버 접속
  2. 추가 파라메타: key, value 로 AS에 전달
**************************************************/
  public String response2( String UID, String ip, String port, String timeout, String key, String value )
  {
    int returnValue = 0;
    String value_ret = "";

    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    String[] contentStrs = { UID.trim(), "" };
    byte[] data = sendMessage( 7013, contentStrs );

    // A null or short 7013 reply gives "E6206".
    if ( (data == null) || ( data.length < 128 ) )
        value_ret = "E6206";
    else {
        returnValue = DWORD2int( new byte[] { data[11], data[10], data[9], data[8] } );

        if  ( returnValue == 1 )
        {
            // The same length check and "D" flag checks as response, again without an "L" test.
            if ( data.length <= 160 )
                return( "E6206" );
            String cardflag = new String( new byte[] { data[146], } );
            String userflag = new String( new byte[] { data[160], } );

            if( cardflag.equals("D") )
                return( "E6094" );
            if( userflag.equals("D") )
                return( "E6097" );

            int posv = 150;
            String SerialId = new String( new byte[] { data[posv],  data[posv+1],  data[posv+2],  data[posv+3],  data[posv+4],
                                          data[posv+5],  data[posv+6],  data[posv+7]
                                                     } );

        System.out.println("Proc00FC[7013] Return Token Serail : " + SerialId);
        String[] contentStrs1 = { SerialId.trim() };
        // The key and value go only with 7071; the 7013 lookup is sent without them.
        String[] addStrs = { key.trim(), value };
            byte[] data1 = sendMessage( 7071, contentStrs1, addStrs );

            if( data1 == null || data1.length < 128 ) {
            value_ret = "E6206";
            } else {
                returnValue = getReturnValue( data1 );

                if  ( returnValue == 1 ) {
                    posv = 144;
                    // The code is read as in response: an unsigned length at 144, then that many
                    // bytes from 146.
                    int oTPL_length = (data1[posv] & 0xff); posv+=2;

                    ByteBuffer buf = ByteBuffer.allocate( oTPL_length );
                    buf.put( data1, posv, oTPL_length );

                    value_ret = new String( buf.array() );
                } else
                value_ret = "E"+String.valueOf(returnValue);
            }
        } else
        value_ret = "E"+String.valueOf(returnValue);
    }

    return ( value_ret );
  }
}
