/*
 * Verifies a user's one-time code in up to three auth-server exchanges and returns an int result
 * code. A 7013 message fetches the user's record, and only a result of 1 continues. From that
 * record the card flag at byte 146, the user flag at byte 160 and the 8-byte serial at 150 to 157
 * are read. The code is then checked with a 7027 message keyed by that serial. For a user flagged
 * "S" whose 7027 check succeeds, a 7023 message with the serial follows. Shorter overloads fill in
 * config or default settings, a "500" cnt, and a token serial for IDs without "-".
 */
package ni.otp;

public class Proc00F9 extends SendMessage {

  public Proc00F9() {
  }

  public static void main(String[] args) {
    if (args.length < 2) {
      System.out.println("No userid  & token code specified ! ....");
      return;
    }

    // Only the command line requires exactly 8 characters; the response methods do not check the
    // code's length.
    if (args[1].length() != 8) {
      System.out.println("Not 8 digit ! for token ....");
      return;
    }
    int result = new Proc00F9().response(args[0], args[1]);
    System.out.println("userid [" + args[0] + "] response..." + result);
  }

  /* AuthServer.cfg에 설정된 ip, port, timeout으로 사용자 인증번호 확인 */
  public int response(String UID, String OTPL) {

    String configFile = "/ni/otp/AuthServer.cfg";
    // Element 0 of the config array is used as ip, 1 as port and 2 as timeout.
    String[] results  = getServerConfig(configFile);

    /* 사용자 ID에 토큰 시리얼이 없으면 조회하여 "-" 뒤에 붙임 */
    if ( UID.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      // Two elements with an 8-character first element append it as the serial; a single element,
      // or a first element of another length, is parsed and returned as the result.
      String[] params = proc00F2A.response( UID + "-" );

      if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          UID += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        // Any element count other than one or two gives 6102 without contacting the server
        // further.
        return 6102;
      }

    }
    // cnt defaults to "500" and is passed along in the 7027 message.
    return response( UID, OTPL, results[0], results[1], results[2], "500" );
  }

  /**
   * The serial lookup uses this ip and port, and the check itself runs with a 3000 timeout.
   */
  public int response(String UID, String OTPL, String ip, String port) {

    if ( UID.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      String[] params = proc00F2A.response( UID + "-", ip, port );

      if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          UID += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        return 6102;
      }

    }
    return response( UID, OTPL, ip, port, "3000", "500" );
  }

/*************************************************
  1. AS 서버로 사용자 인증번호 확인
**************************************************/
  public int response(String UID, String OTPL, String ip, String port, String timeout) {

    if ( UID.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      // Unlike the four-argument overload, this serial lookup also passes the timeout.
      String[] params = proc00F2A.response( UID + "-", ip, port, timeout );

      if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          UID += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        return 6102;
      }

    }
    return response( UID, OTPL, ip, port, timeout, "500" );
  }

/**************************************************
  1. 지정한 ip, port로 AS 서버 접속
  @field    UID:    사용자 ID
  @field    OTPL:   사용자 인증번호
  @field    ip:     AS 서버 IP
  @field    port:   AS 서버 접속 포트
  @field    timeout:        타임아웃 설정
  @field    cnt:    7027 메시지에 함께 전달되는 옵션값
**************************************************/
  public int response(String UID, String OTPL, String ip, String port, String timeout, String cnt) {

    int returnValue = 0;

    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    // This overload does no "-" check of its own, so the ID is sent as passed, trimmed only.
    String[] contentStrs = { UID.trim(), "" };

    byte[] data = sendMessage( 7013, contentStrs );

    // A null or under-128-byte reply gives 6206; a 7013 result other than 1 is returned unchanged.
    if ( (data == null) || ( data.length < 128 ) ) {
      returnValue = 6206;
    } else {
      // The result comes from bytes 8 to 11, handed to DWORD2int highest offset first.
      returnValue = DWORD2int( new byte[] { data[11], data[10], data[9], data[8] } );

      if  ( returnValue == 1 )
      {
	// The card flag is the single byte at 146 and the user flag is the byte at 160. A reply too
	// short to hold both gives 6206.
	if ( data.length <= 160 )
	    return( 6206 );
	// Each flag is one byte decoded with the platform default charset, so it can be compared with
	// one-letter strings.
	String cardflag = new String( new byte[] { data[146], } );
	String userflag = new String( new byte[] { data[160], } );

	// The checks run in order: card "D" gives 6094, then user "D" gives 6097, then user "L" gives
	// 6113. A card flagged "D" therefore wins over any user flag.
	if( cardflag.equals("D") )
	    return( 6094 );

	if( userflag.equals("D") )
	    return( 6097 );

        if( userflag.equals("L") )
            return( 6113 );

			// The serial is the 8 bytes at offsets 150 to 157. It is trimmed before use, so
			// whitespace around it in the fixed field is dropped.
			int posv = 150;
        	String SerialId = new String( new byte[] { data[posv],  data[posv+1],  data[posv+2],  data[posv+3],  data[posv+4],
                                          data[posv+5],  data[posv+6],  data[posv+7]
                                        } );

        		String[] contentStrs1 = { SerialId.trim(), OTPL.trim(), cnt };

        		// The 7027 outcome is whatever getReturnValue makes of data1, and it becomes the
        		// method's result unless 7023 follows.
        		byte[] data1 = sendMessage( 7027, contentStrs1 );
        		returnValue = getReturnValue(data1);

        		// If 7027 gives 1 and the user flag is "S", the 7023 result replaces it. With any
        		// other flag, that 1 is returned directly.
        		if( (returnValue == 1) && (userflag.equals("S")) ) {
            		String[] contentStrs2 = { SerialId.trim() };
            		returnValue = getReturnValue( sendMessage( 7023, contentStrs2 ) );
        		}
    	}
    }

    return ( returnValue );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public int response2( String UID, String OTPL, String key, String value ) {


    String configFile = "/ni/otp/AuthServer.cfg";
    String[] results  = getServerConfig(configFile);

    if ( UID.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      String[] params = proc00F2A.response( UID + "-" );

    if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
        } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          UID += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        return 6102;
      }

    }
    // The "500" cnt is inserted between the timeout and the key before delegating.
    return response2( UID, OTPL, results[0], results[1], results[2], "500", key, value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public int response2( String UID, String OTPL, String ip, String port, String key, String value ) {

    if ( UID.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      String[] params = proc00F2A.response( UID + "-", ip, port );

      if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          UID += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        return 6102;
      }

    }
    // This overload uses a 3000 timeout and a "500" cnt; the lookup goes to the given ip and port.
    return response2( UID, OTPL, ip, port, "3000", "500", key, value );
  }

  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public int response2( String UID, String OTPL, String ip, String port, String timeout, String key, String value ) {


    if ( UID.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      // As in the five-argument response, the serial lookup here also receives the timeout.
      String[] params = proc00F2A.response( UID + "-", ip, port, timeout );

      if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          UID += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        return 6102;
      }

    }
    return response2( UID, OTPL, ip, port, timeout, "500", key, value );
  }

/*************************************************
  1. 지정한 ip, port로 AS 서버 접속
  2. 추가 파라메타: key, value 로 AS에 전달
**************************************************/
  public int response2( String UID, String OTPL, String ip, String port, String timeout, String cnt, String key, String value ) {
    int returnValue = 0;

    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    String[] contentStrs = { UID.trim(), "" };
    // The key/value pair is built once but not sent with 7013; it goes out only with the 7027 and
    // 7023 messages.
    String[] addStrs = { key.trim(), value };

    byte[] data = sendMessage( 7013, contentStrs );

    if ( (data == null) || ( data.length < 128 ) ) {
      returnValue = 6206;
    } else {
      returnValue = DWORD2int( new byte[] { data[11], data[10], data[9], data[8] } );

      if  ( returnValue == 1 )
      {
    // Byte 160 must exist before either flag is read; a reply of 160 bytes or fewer gives 6206.
    if ( data.length <= 160 )
        return( 6206 );
    String cardflag = new String( new byte[] { data[146], } );
    String userflag = new String( new byte[] { data[160], } );

    if( cardflag.equals("D") )
        return( 6094 );

    if( userflag.equals("D") )
        return( 6097 );

        if( userflag.equals("L") )
            return( 6113 );

            int posv = 150;
            String SerialId = new String( new byte[] { data[posv],  data[posv+1],  data[posv+2],  data[posv+3],  data[posv+4],
                                          data[posv+5],  data[posv+6],  data[posv+7]
                                        } );

            String[] contentStrs1 = { SerialId.trim(), OTPL.trim(), cnt };

            byte[] data1 = sendMessage( 7027, contentStrs1, addStrs );
            returnValue = getReturnValue(data1);

            // The follow-up 7023 runs under the same condition as in response, and it also carries
            // the key/value pair.
            if( (returnValue == 1) && (userflag.equals("S")) ) {
                String[] contentStrs2 = { SerialId.trim() };
                returnValue = getReturnValue( sendMessage( 7023, contentStrs2, addStrs ) );
            }
      }
    }

    return ( returnValue );
  }
}
