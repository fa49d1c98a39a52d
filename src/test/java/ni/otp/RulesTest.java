/*
 * Tests the wire format, the config reading and the status rules that the job classes rely on.
 * Some tests point a job at recorded, a throwaway listener that captures each raw request frame.
 * That listener answers every frame with a bare status-1 reply, which shows both the bytes sent
 * and how a job treats a reply with no fields. The remaining tests use the per-test AuthServer, a
 * second server on port 1911 for the forms that take no host, or a port just closed so that every
 * connect fails.
 */
package ni.otp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.abort;

import authserver.AuthServer;
import java.io.DataInputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest extends StandInCase {

    /** The request frames that call sends to a listener answering each with status 1 and no fields. */
    static List<byte[]> recorded(int connections, IntConsumer call) throws Exception {
        // Appended to only on the listener thread, in connection order, and returned after the
        // join.
        List<byte[]> frames = new ArrayList<>();
        try (ServerSocket listener = new ServerSocket(0)) {
            // Serves at most connections sockets with one frame each; the first failure ends the
            // thread.
            Thread thread = new Thread(() -> {
                for (int i = 0; i < connections; i++) {
                    try (Socket socket = listener.accept()) {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        // The 16-byte header holds the body length at offset 12, little-endian,
                        // and that length sizes the second read.
                        byte[] frame = new byte[16];
                        in.readFully(frame);
                        int length = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
                        // Header and body stay in one array, so tests find the first field at
                        // offset 144, which is 16 plus the 128-byte block.
                        frame = Arrays.copyOf(frame, 16 + length);
                        in.readFully(frame, 16, length);
                        frames.add(frame);
                        // A 144-byte reply: status 1 at offset 8, length 128 at offset 12, an
                        // all-zero 128-byte block, and no fields after it.
                        byte[] reply = new byte[144];
                        reply[8] = 1;
                        reply[12] = (byte) 128;
                        socket.getOutputStream().write(reply);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            thread.start();
            call.accept(listener.getLocalPort());
            // The wait is bounded at 5 seconds; closing the listener afterwards makes a pending
            // accept throw, which ends the thread.
            thread.join(5000);
        }
        return frames;
    }

    static byte[] bytes(String text) {
        // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value, so escaped
        // test strings become exact bytes.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void sendMessageWritesTheFrameLittleEndian() throws Exception {
        List<byte[]> frames = recorded(1, p -> {
            SendMessage message = new SendMessage();
            message.setServerValue(HOST, p, 3000);
            // The empty field still sends its 2-byte zero length.
            message.sendMessage(7011, new String[] {"ab", ""});
        });
        // 16 header bytes, the 128-byte block, then 6 field bytes: 2 plus 2 for ab and 2 for the
        // empty field.
        byte[] expected = new byte[16 + 128 + 6];
        // Expected header: marker DD 0 DD 0, then command 7011 at offset 4, status 0 at offset 8,
        // and 134 (128 plus 6) at offset 12, all little-endian.
        System.arraycopy(bytes("\u00DD\0\u00DD\0\u0063\u001B\0\0\0\0\0\0\u0086\0\0\0"), 0, expected, 0, 16);
        System.arraycopy(bytes("\2\0ab\0\0"), 0, expected, 144, 6);
        assertArrayEquals(expected, frames.get(0));
    }

    @Test
    void response2SendsTheExtraPairAs6985First() throws Exception {
        // Two connections are expected: the extra pair first, then the registration command
        // itself.
        List<byte[]> frames = recorded(2, p -> assertEquals(1,
                new Proc00F1().response2("alice-12345678", "12345678", HOST, "" + p, "3000", "pin", "card")));
        assertEquals(2, frames.size());
        assertEquals(6985, ByteBuffer.wrap(frames.get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
        // The lengths 3 and 4 come before pin and card as 2-byte little-endian counts.
        assertArrayEquals(bytes("\3\0pin\4\0card"), Arrays.copyOfRange(frames.get(0), 144, frames.get(0).length));
        assertEquals(7011, ByteBuffer.wrap(frames.get(1)).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
    }

    @Test
    void response2GivesUpWhenTheCommandGetsNoReply() {
        // Only the first connection is served, so the command that follows the extra pair never
        // gets a reply. The 500 argument is expected to cut that wait short, giving 6206 well
        // inside the 10-second limit.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> recorded(1, p -> assertEquals(6206,
                new Proc00F1().response2("alice-12345678", "12345678", HOST, "" + p, "500", "pin", "card"))));
    }

    @Test
    void getServerConfigReadsKeysCaseInsensitivelyTheLaterWinning(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("AuthServer.cfg");
        // Key names are matched ignoring case and the spaces around =. The line without = and the
        // one with an empty key are expected to be skipped, and Port = 2 replaces port=1.
        Files.writeString(file, "IP = auth.example\nport=1\nPort = 2\nno key here\n=3\nTimeOut=500\n");
        SendMessage message = new SendMessage();
        assertArrayEquals(new String[] {"auth.example", "2", "500"}, message.getServerConfig(file.toString()));
        // A missing file gives the defaults localhost, 1911 and 3000.
        assertArrayEquals(new String[] {"localhost", "1911", "3000"},
                message.getServerConfig(dir.resolve("missing.cfg").toString()));
    }

    @Test
    void status7013ChecksTheCardFlagBeforeTheUserFlag() {
        register("alice", "12345678");
        // Setting both flags to D at once shows which flag the check reads first.
        ask(6984, "UPDATE NIPTOKEN SET cardFlag = 'D', userFlag = 'D'");
        // The result is 6094 while the card flag is D, whatever the user flag is; it becomes 6097
        // once only the user flag is D.
        assertEquals(6094, status("alice-12345678"));
        assertEquals(6094, new Proc00F4().response("alice-12345678", HOST, port));
        ask(6984, "UPDATE NIPTOKEN SET cardFlag = 'N'");
        assertEquals(6097, status("alice-12345678"));
        assertEquals(6097, new Proc00F5().response("alice-12345678", HOST, port));
    }

    @Test
    void aShortStatusOneReplyTo7013IsACommunicationError() throws Exception {
        String id = "alice-12345678";
        // Every reply here is status 1 with no fields, which each job is expected to report as
        // 6206, or as "E6206" where it returns a string.
        recorded(17, p -> {
            String q = "" + p;
            assertEquals(6206, new Proc00F2().response(id, HOST, q));
            assertEquals(6206, new Proc00F2().response2(id, HOST, q, "pin", "card"));
            assertEquals(6206, new Proc00F4().response(id, HOST, q));
            assertEquals(6206, new Proc00F4().response2(id, HOST, q, "mac", "ip"));
            assertEquals(6206, new Proc00F5().response(id, HOST, q));
            assertEquals(6206, new Proc00F5().response2(id, HOST, q, "mac", "ip"));
            assertEquals(6206, new Proc00F6().response(id, HOST, q));
            assertEquals(6206, new Proc00F6().response2(id, HOST, q, "mac", "ip"));
            assertEquals(6206, new Proc00F7().response(id, HOST, q));
            assertEquals(6206, new Proc00F7().response2(id, HOST, q, "mac", "ip"));
            assertEquals(6206, new Proc00F9().response(id, "00000000", HOST, q));
            assertEquals(6206, new Proc00F9().response2(id, "00000000", HOST, q, "key", "value"));
            assertEquals(6206, new Proc00FA().response(id, HOST, q));
            assertEquals(6206, new Proc00FA().response2(id, HOST, q, "key", "value"));
            assertEquals("E6206", new Proc00FC().response(id, HOST, q));
            assertEquals("E6206", new Proc00FC().response2(id, HOST, q, "key", "value"));
        });
    }

    @Test
    void unchanged6088CountsAsSuccess() {
        register("alice", "12345678");
        // For a user who is neither locked nor suspended, the server answers unlock and resume
        // with 6088 (UNCHANGED); the jobs are expected to report that as 1.
        assertEquals(1, new Proc00F5().response("alice-12345678", HOST, port));
        assertEquals(1, new Proc00F7().response("alice-12345678", HOST, port));
        assertEquals(1, status("alice-12345678"));
    }

    @Test
    void aBareUserIdIsCompletedThroughProc00F2A() {
        // With no token, the bare uid is expected to give 6102.
        assertEquals(6102, new Proc00F6().response("alice", HOST, port));
        register("alice", "12345678");
        // With exactly one token, the bare uid resolves to alice-12345678, and that token becomes
        // suspended.
        assertEquals(1, new Proc00F6().response("alice", HOST, port));
        assertEquals(6096, status("alice-12345678"));
        register("alice", "23456789");
        // With two tokens the bare uid no longer names a single one, and Proc00F8 is expected to
        // answer 6102.
        assertEquals(6102, new Proc00F8().response("alice", "00000000", HOST, port));
    }

    /** The stand-in on 1911, where the forms without a host go when no config file is there. */
    static AuthServer onTheDefaultPort() throws Exception {
        try {
            return new AuthServer(1911).start();
        } catch (BindException e) {
            // abort marks the test as skipped, not failed, when port 1911 is already bound.
            return abort("the default port 1911 is taken");
        }
    }

    @Test
    void f4Response2FromTheConfigSendsAnIdWithSerialAsGiven() throws Exception {
        try (AuthServer defaultPort = onTheDefaultPort()) {
            // Registers on the 1911 server so that the host-less response2 finds the token there.
            new Proc00F1().response("alice", "12345678", HOST, "1911");
            // The MAC and IP strings are the extra pair; the lock is then expected to read back as
            // 6113.
            assertEquals(1, new Proc00F4().response2("alice-12345678", "00:11:22:33:44:55", "127.0.0.1"));
            assertEquals(6113, new Proc00F2().response("alice-12345678", HOST, "1911"));
        }
    }

    @Test
    void f1aRefusesAnUnknownSerialAndAWrongOtp() {
        // An unknown serial is expected to give 6299.
        assertEquals(6299, new Proc00F1A().response("bob", "99999999", "00000000", HOST, port));
        assertEquals(6299, new Proc00F1A().response2("bob", "23456789", ask(7071, "23456789"), HOST, port, "3000", "dim", "KHH"));
        assertNotEquals(1, new Proc00F1A().response("bob", "23456789", "00000000", HOST, port));
        // Neither refusal may leave a registration or a niusers row behind.
        assertEquals(6102, status("bob-23456789"));
        assertEquals("", ask(6984, "SELECT uid FROM niusers"));
    }

    @Test
    void noServerGives6206() throws Exception {
        String closed;
        // Binding and then closing leaves a port with nothing listening on it, so connecting there
        // fails.
        try (ServerSocket listener = new ServerSocket(0)) {
            closed = String.valueOf(listener.getLocalPort());
        }
        assertEquals(6206, new Proc00F2().response("alice-12345678", HOST, closed));
        assertEquals(6206, new Proc00F1A().response("bob", "23456789", "00000000", HOST, closed));
        assertEquals("E6206", new Proc00FB().response("carol", HOST, closed));
        // FQ is expected to return the code as the single element of its array.
        assertArrayEquals(new String[] {"6206"}, new Proc00FQ().response("alice", HOST, closed));
    }
}
