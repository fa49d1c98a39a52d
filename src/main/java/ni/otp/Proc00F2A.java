/*
 * Sends message 7017 for a user id and returns two strings from each record in the reply, or a
 * one-element array. After status 1 in bytes 8 to 11, the body from offset 144 is walked as
 * length-prefixed fields, five to a record, and the kept fields are decoded with the platform
 * charset. Overloads fill host, port and timeout from /ni/otp/AuthServer.cfg or use a 3000
 * timeout, and response2 sends pin and otp as a second array. Callers tell the cases apart by
 * length: a single element holds a status code, 6206, or an empty string.
 */
package ni.otp;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Proc00F2A extends SendMessage {
  public Proc00F2A() {
  }
  public static void main(String args[]) {
    if (args.length<1) {
      System.out.println ("No UserID specified ! ....");
      return;
    }
    Proc00F2A obj = new Proc00F2A();
    String[] ret = obj.response(args[0]);
    System.out.println ("UserID ["+args[0]+"] response..."+java.util.Arrays.toString(ret));
  }
  public String[] response(String id) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    return response (id,servr[0],servr[1],servr[2]);
  }
  public String[] response(String id, String host,String port) {
    return response (id,host,port,"3000");
  }
  public String[] response(String id, String host,String port,String timeout) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;
    ret = sendMessage (7017,new String[] {id,""});
    // replys is null only until a reply of at least 128 bytes arrives; every return below gives a
    // non-null array.
    String[] replys = null;

    if (ret != null) {
      if (ret.length >=128) {
        int status = DWORD2int (new byte[] {ret[11],ret[10],ret[9],ret[8]});
        System.out.println ("(F2)Return Message from AuthServer : "+Integer.toString(status));
        if (status!=1) {          //not 1 is error
          return new String[]{String.valueOf(status)};
        }else {             //start to parse
          byte[] bt = ret;
          Vector v = new Vector();
          replys = new String[]{""};
          int i=144;                        //start position
          // A reply shorter than 146 bytes returns {""}, a single empty string.
          if (ret.length >= 146) {
            i=144;
            // y is the last index of the reply, and the loop stops once i reaches it.
            int y= bt.length-1;
            int ptr=0;
            byte[] buf;
            // Each field is a one-byte length followed by a second byte that is skipped, then the
            // data. The length is masked with 0xFF, so it ranges 0 to 255. Each record holds five
            // fields; the third and fourth are kept, the others skipped.
            while (i < y) {
              // Example: five fields of lengths 3, 2, 8, 4 and 1 starting at 144 move i to 149,
              // 153, 163, 169 and 172, keeping bytes 155 to 162 and 165 to 168.
              ptr = bt[i] & 0x00FF;
              ++i; ++i;       //pass len
              i=i+ptr;
              ptr = bt[i] & 0x00FF;
              ++i; ++i;       //pass len

              i=i+ptr;
              ptr = bt[i] &0x00FF;
              ++i; ++i;       //pass len
              // allocate(ptr).put(bt, i, ptr).array() copies the ptr data bytes into a new array
              // of exactly that size.
              buf = ByteBuffer.allocate(ptr).put(bt, i, ptr).array();
              v.add(buf);
              i=i+ptr;
              ptr = bt[i] &0x00FF;
              ++i; ++i;       //pass len
              buf = ByteBuffer.allocate(ptr).put(bt, i, ptr).array();
              v.add(buf);
              i=i+ptr;
              ptr = bt[i] &0x00FF;
              ++i; ++i;       //pass len
              i=i+ptr;
              // The end is tested only after all five fields have been read, never between them.
              if (i >= y) {
                break;      //exit loop
              }
            }//end while
            replys = new String[v.size()];
            for (int x=0;x < replys.length;x++) {
              // new String(byte[]) decodes with the platform default charset.
              replys[x] = new String ((byte[]) v.get(x));
              System.out.println(x+"["+replys[x]+"]");
            }
          }
        }
        return replys;
      }
    }
    return new String[]{"6206"}; //comm. error    
  }
  
  public String[] response2(String id, String host,String port) {
    String xfile="/ni/otp/AuthServer.cfg";
    String[] servr = getServerConfig(xfile);
    // The config supplies the server, and this method's host and port go on as pin and otp.
    return response2 (id,servr[0],servr[1],servr[2],host,port);
  }
  public String[] response2(String id,String host,String port,String pin,String otp) {
    return response2(id, host,port,"3000",pin,otp);
  }
  public String[] response2(String id,String host,String port,String timeout,String pin,String otp) {
    setServerValue(host, Integer.parseInt(port),Integer.parseInt(timeout));
    byte[] ret;
    // pin is trimmed before sending, and otp is sent unchanged.
    ret = sendMessage (7017,new String[] {id,""},new String[]{pin.trim(),otp});
    String[] replys = null;

    if (ret != null) {
      if (ret.length >=128) {
        int status = DWORD2int (new byte[] {ret[11],ret[10],ret[9],ret[8]});
        System.out.println ("(F2)Return Message from AuthServer : "+Integer.toString(status));
        if (status!=1) {          //not 1 is error
          return new String[]{String.valueOf(status)};
        }else {             //start to parse
          byte[] bt = ret;
          Vector v = new Vector();
          replys = new String[]{""};
          int i=144;                        //start position
          if (ret.length >= 146) {
            i=144;
            int y= bt.length-1;
            int ptr=0;
            byte[] buf;
            while (i < y) {
              ptr = bt[i] & 0x00FF;
              ++i; ++i;       //pass len
              i=i+ptr;
              ptr = bt[i] & 0x00FF;
              ++i; ++i;       //pass len

              i=i+ptr;
              ptr = bt[i] &0x00FF;
              ++i; ++i;       //pass len
              buf = ByteBuffer.allocate(ptr).put(bt, i, ptr).array();
              v.add(buf);
              i=i+ptr;
              ptr = bt[i] &0x00FF;
              ++i; ++i;       //pass len
              buf = ByteBuffer.allocate(ptr).put(bt, i, ptr).array();
              v.add(buf);
              i=i+ptr;
              // The fifth field is skipped, so each record yields two strings.
              ptr = bt[i] &0x00FF;
              ++i; ++i;       //pass len
              i=i+ptr;
              if (i >= y) {
                break;      //exit loop
              }
            }//end while
            replys = new String[v.size()];
            for (int x=0;x < replys.length;x++) {
              replys[x] = new String ((byte[]) v.get(x));
              System.out.println(x+"["+replys[x]+"]");
            }
          }
        }
        return replys;
      }
    }
    return new String[]{"6206"}; //comm. error   
  }
}
