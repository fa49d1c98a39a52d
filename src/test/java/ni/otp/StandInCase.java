package ni.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import authserver.AuthServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the AuthServer stand-in in-process on a free port for each test. */
abstract class StandInCase {
    static final String HOST = "localhost";
    AuthServer server;
    String port;

    @BeforeEach
    void start() throws Exception {
        // Port 0 takes a free port, and each test gets a fresh in-memory database.
        server = new AuthServer(0).start();
        port = String.valueOf(server.getPort());
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    /** The first field of the reply to a frame sent through SendMessage, or "" for none. */
    String ask(int command, String... fields) {
        SendMessage message = new SendMessage();
        message.setServerValue(HOST, Integer.parseInt(port), 3000);
        byte[] reply = message.sendMessage(command, fields);
        // The first field's length is the low byte at 144 and its text starts at 146; a shorter
        // reply has no field.
        return reply.length < 146 ? "" : new String(reply, 146, reply[144] & 0xFF);
    }

    void register(String uid, String serial) {
        assertEquals(1, new Proc00F1().response(uid, serial, HOST, port));
    }

    int status(String id) {
        return new Proc00F2().response(id, HOST, port);
    }
}
