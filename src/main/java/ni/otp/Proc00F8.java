/*
 * Checks a user's authentication code on the auth server with one 6990 message and returns the
 * server's int result, or a local error code. The overloads funnel into the five-argument response
 * or the seven-argument response2. The shorter forms take ip, port and timeout from the config
 * file or use a 3000 timeout, and complete a user ID lacking "-" with a token serial from
 * Proc00F2A before delegating. response2 differs only in adding a trimmed key and a value as extra
 * fields of the same message.
 */
package ni.otp;

public class Proc00F8 extends SendMessage {

  public Proc00F8() {
  }

  public static void main(String[] args) {
    if ( args.length < 2 ) {
      System.out.println ("Less args .. userid code..");
      return;
    }
    // The returned code is not printed here; only the five-argument overload prints a server
    // reply.
    new Proc00F8().response( args[0], args[1] );
  }

  /* AuthServer.cfg의 ip, port, timeout으로 사용자의 인증번호 확인 */
  public int response(String userid, String code) {

    String configFile = "/ni/otp/AuthServer.cfg";
    // The config array is used by position: element 0 as ip, 1 as port, 2 as timeout.
    String[] results  = getServerConfig(configFile);

    /* 사용자 ID에 토큰 시리얼이 없으면 조회하여 "-" 뒤에 붙임 */
    if ( userid.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      // A two-element reply whose first element has 8 characters supplies the serial, so "user01"
      // with first element "12345678" becomes "user01-12345678". A one-element reply, or a first
      // element of another length, is parsed as the result instead.
      String[] params = proc00F2A.response( userid + "-" );

      if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          userid += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        // Any other element count, zero included, ends with 6102 and no 6990 message is sent.
        return 6102;
      }

    }
    return response( userid, code, results[0], results[1], results[2] );
  }

  /* 지정한 ip, port로 사용자의 인증번호 확인 */
  public int response( String userid, String code, String ip, String port ) {

    // The serial is completed as above, but the lookup goes to the given ip and port; the 3000
    // timeout applies only to the 6990 send.
    if ( userid.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      String[] params = proc00F2A.response( userid + "-", ip, port );

      if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          userid += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        return 6102;
      }

    }
    return response( userid, code, ip, port, "3000" );
  }

  /* sendMessage 메소드를 사용, 6990 메시지로 사용자의 인증 번호 확인 */
  public int response( String userid, String code, String ip, String port, String timeout ) {

    int result = 0;

    // Port and timeout are parsed before sending, so non-numeric text throws NumberFormatException
    // before any message goes out.
    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    // The middle field is left empty; only the user ID and code carry data.
    String[] contentStrs = { userid, "", code };
    byte[] data = sendMessage( 6990, contentStrs );

    // A null reply or one under 128 bytes gives 6206. Otherwise the result is built from the four
    // bytes at offsets 8 to 11, passed to DWORD2int highest offset first.
    if ( (data != null) && ( data.length >= 128 ) ) {
        byte[] result_byte = new byte[4];
        result_byte[0] = data[11];
        result_byte[1] = data[10];
        result_byte[2] = data[9];
        result_byte[3] = data[8];
        result = DWORD2int( result_byte );
        System.out.println( "(F8)Return Message from AuthServer : " + Integer.toString(result)+" for "+userid );
    } else {
        result = 6206;
    }



    return result;
  }


  /* 추가 파라메타(키:값)를 sendMessage 메소드를 이용하여 AS로 함께 요청 */
  public int response2( String userid, String code, String key, String value ) {


    String configFile = "/ni/otp/AuthServer.cfg";
    String[] results  = getServerConfig(configFile);

    if ( userid.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      String[] params = proc00F2A.response( userid + "-" );

      if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
      } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          userid += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        return 6102;
      }

    }
    return response2( userid, code, results[0], results[1], results[2], key, value );
  }

/**************************************************
  1. 지정한 ip, port로 AS 서버 접속
  2. 추가 파라메타: key, value 로 AS에 전달
**************************************************/
  public int response2( String userid, String code, String ip, String port, String key, String value ) {

    // Serial completion here sends the Proc00F2A lookup to the given ip and port.
    if ( userid.indexOf("-") < 0 ) {
      Proc00F2A proc00F2A = new Proc00F2A();
      String[] params = proc00F2A.response( userid + "-", ip, port );

    if ( params.length == 1 ) {
        return Integer.parseInt(params[0]);
        } else if ( params.length == 2 ) {
        if ( params[0].length() == 8 ) {
          userid += "-" + params[0];
        } else {
          return Integer.parseInt(params[0]);
        }
      } else {
        return 6102;
      }

    }
    return response2( userid, code, ip, port, "3000", key, value );
  }

/***********************************************************************
  AS 서버 접속
  @field	ip
  @field	port
  @field	timeout
  @field	userid:	사용자 ID
  @field	code:	사용자의 인증코드
  @field	key:	추가 파라메타의 키
  @field 	value:	추가 파라메타의 값

  @return
  1:	성공
  6206: 응답 오류
***********************************************************************/
  public int response2( String userid, String code, String ip, String port, String timeout, String key, String value ) {

    int result = 0;

    setServerValue( ip, Integer.parseInt(port), Integer.parseInt(timeout) );

    String[] contentStrs = { userid, "", code };
    // Only the key is trimmed; the value is sent as given, and both travel in the same 6990
    // message.
    String[] addStrs = { key.trim(), value };
    byte[] data = sendMessage( 6990, contentStrs, addStrs );

    // The reply check and result extraction match the five-argument response, without the log
    // line.
    if ( (data != null) && ( data.length >= 128 ) ) {
	byte[] result_byte = new byte[4];
	result_byte[0] = data[11];
	result_byte[1] = data[10];
	result_byte[2] = data[9];
	result_byte[3] = data[8];

	result = DWORD2int( result_byte );
    } else
	result = 6206;

    return result;
  }
}
