/*
 * A plain stand-in for the AuthServer, the OTP authentication server that the ni.otp classes talk
 * to; the real server, its database and its tokens are not part of this project. It serves one
 * frame a connection, keeps its state in an in-memory H2 database made from stubs/authserver.sql,
 * and computes every answer from the request and that state (see ../shared/DESIGN.md).
 */
package authserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthServer implements AutoCloseable {
    static final int OK = 1;
    static final int UNKNOWN = 6102;
    static final int UNCHANGED = 6088;
    static final int TOKEN_TAKEN = 7101;
    static final int NO_FREE_TOKEN = 7102;
    static final int OTP_REJECTED = 7103;
    static final int SQL_ERROR = 7104;
    static final int BAD_REQUEST = 7105;

    /** Frees the tokens that its WHERE clause names. */
    private static final String END_REGISTRATION =
            "UPDATE NIPTOKEN SET uid = NULL, cardFlag = 'N', userFlag = 'N', alias = NULL";

    private final Connection db;
    private final ServerSocket socket;

    public static void main(String[] args) throws Exception {
        AuthServer server = new AuthServer(args.length > 0 ? Integer.parseInt(args[0]) : 1911);
        System.out.println("AuthServer stand-in listening on port " + server.getPort());
        server.serve();
    }

    /** Port 0 takes a free port. */
    public AuthServer(int port) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement st = db.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/authserver.sql'");
        }
        socket = new ServerSocket(port);
    }

    /** Serves on a daemon thread, for a caller that runs the stand-in in-process. */
    public AuthServer start() {
        Thread thread = new Thread(this::serve, "AuthServer stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        socket.close();
        db.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] header = new byte[16];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                byte[] body = new byte[h.getInt(12)];
                in.readFully(body);
                // the whole reply in one write: the client stops reading once it holds 129 bytes
                client.getOutputStream().write(answer(h.getInt(4), fields(body)));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The fields after the 128-byte block, each a 2-byte little-endian length and its bytes. */
    private static List<String> fields(byte[] body) {
        List<String> fields = new ArrayList<>();
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        b.position(128);
        while (b.remaining() >= 2) {
            byte[] field = new byte[b.getShort() & 0xFFFF];
            b.get(field);
            fields.add(new String(field));
        }
        return fields;
    }

    private byte[] answer(int command, List<String> request) {
        List<String> out = new ArrayList<>();
        int status;
        try {
            status = handle(command, request, out);
        } catch (SQLException e) {
            status = SQL_ERROR;
        } catch (Exception e) {
            status = BAD_REQUEST;
        }
        if (status != OK) {
            out.clear();
        }
        System.out.println(command + " " + request + " -> " + status + " " + out);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String field : out) {
            byte[] bytes = field.getBytes();
            data.write(bytes.length & 0xFF);
            data.write(bytes.length >> 8 & 0xFF);
            data.writeBytes(bytes);
        }
        ByteBuffer frame = ByteBuffer.allocate(144 + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(new byte[] {(byte) 0xDD, 0, (byte) 0xDD, 0});
        frame.putInt(command).putInt(status).putInt(128 + data.size());
        frame.position(144);
        frame.put(data.toByteArray());
        return frame.array();
    }

    private int handle(int command, List<String> f, List<String> out) throws Exception {
        String serial;
        switch (command) {
            case 6984:
                return runSql(f.get(0), out);
            case 6985:
                System.out.println("6985 extra pair " + f);
                return OK;
            case 6990:
                serial = registration(f.get(0));
                return serial == null ? UNKNOWN : checkOtp(serial, f.get(2), 500);
            case 6998:
                serial = registration(f.get(0));
                if (serial == null) {
                    return UNKNOWN;
                }
                String alias = rows("SELECT alias FROM NIPTOKEN WHERE niSerial = ?", serial).get(0)[0];
                out.add(f.get(0));
                out.add("");
                out.add(serial);
                out.add(alias);
                return OK;
            case 6999:
                serial = registration(f.get(0));
                return serial == null ? UNKNOWN
                        : update("UPDATE NIPTOKEN SET alias = ? WHERE niSerial = ?", f.get(3), serial);
            case 7011:
                return register(uid(f.get(0)), f.get(1));
            case 7013:
                serial = registration(f.get(0));
                if (serial == null) {
                    return UNKNOWN;
                }
                String cardStatus = cardStatus(serial);
                out.add(cardStatus);
                out.add(serial);
                out.add(cardStatus.substring(1));
                return OK;
            case 7014:
                return update(END_REGISTRATION + " WHERE niSerial = ? AND uid = ?", f.get(1), uid(f.get(0)));
            case 7015:
                return update(END_REGISTRATION + " WHERE uid = ?", uid(f.get(0)));
            case 7017:
            case 7018:
                List<String> serials = registrations(f.get(0));
                for (String each : serials) {
                    for (String value : rows("SELECT uid, niDistLoca, niSerial, cardFlag, userFlag FROM NIPTOKEN"
                            + " WHERE niSerial = ?", each).get(0)) {
                        out.add(value);
                    }
                }
                return serials.isEmpty() ? UNKNOWN : OK;
            case 7022:
                return userFlag(f.get(0), null, "S");
            case 7023:
                return userFlag(f.get(0), "S", "N");
            case 7024:
                return userFlag(f.get(0), null, "L");
            case 7025:
                return userFlag(f.get(0), "L", "N");
            case 7027:
                return checkOtp(f.get(0), f.get(1), Integer.parseInt(f.get(2)));
            case 7071:
                List<String[]> token = rows("SELECT secret, counter FROM NIPTOKEN WHERE niSerial = ?", f.get(0));
                if (token.isEmpty()) {
                    return UNKNOWN;
                }
                out.add(hotp(token.get(0)[0], Long.parseLong(token.get(0)[1])));
                return OK;
            case 7092:
                List<String[]> free = rows("SELECT niSerial FROM NIPTOKEN WHERE uid IS NULL ORDER BY niSerial");
                if (free.isEmpty()) {
                    return NO_FREE_TOKEN;
                }
                serial = free.get(0)[0];
                register(f.get(0), serial);
                out.add(cardStatus(serial));
                out.add(serial);
                return OK;
            case 7093:
                if (registrations(f.get(0)).isEmpty()) {
                    return UNKNOWN;
                }
                update(END_REGISTRATION + " WHERE uid = ? AND cardFlag = 'D'", uid(f.get(0)));
                return OK;
            default:
                return BAD_REQUEST;
        }
    }

    /** The request's own SQL: a query answers each row's column values, row after row. */
    private int runSql(String sql, List<String> out) throws SQLException {
        try (Statement st = db.createStatement()) {
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= columns; i++) {
                        out.add(rs.getString(i) == null ? "" : rs.getString(i));
                    }
                }
            }
        }
        return OK;
    }

    /** Registers a free token to uid, with flags N. */
    private int register(String uid, String serial) throws SQLException {
        List<String[]> token = rows("SELECT uid FROM NIPTOKEN WHERE niSerial = ?", serial);
        if (token.isEmpty()) {
            return UNKNOWN;
        }
        if (!token.get(0)[0].isEmpty()) {
            return TOKEN_TAKEN;
        }
        return update("UPDATE NIPTOKEN SET uid = ?, cardFlag = 'N', userFlag = 'N' WHERE niSerial = ?", uid, serial);
    }

    /** Two chars: the card flag, then the user flag. */
    private String cardStatus(String serial) throws SQLException {
        return rows("SELECT cardFlag || userFlag FROM NIPTOKEN WHERE niSerial = ?", serial).get(0)[0];
    }

    /** Sets the user flag of a registered token to to, when it is from (any, for null). */
    private int userFlag(String serial, String from, String to) throws SQLException {
        List<String[]> token = rows("SELECT userFlag FROM NIPTOKEN WHERE niSerial = ? AND uid IS NOT NULL", serial);
        if (token.isEmpty()) {
            return UNKNOWN;
        }
        String flag = token.get(0)[0];
        if (flag.equals(to) || (from != null && !flag.equals(from))) {
            return UNCHANGED;
        }
        return update("UPDATE NIPTOKEN SET userFlag = ? WHERE niSerial = ?", to, serial);
    }

    /** Accepts a code found within window counts ahead of the token's counter and moves past it. */
    private int checkOtp(String serial, String otp, int window) throws Exception {
        List<String[]> token = rows("SELECT secret, counter FROM NIPTOKEN WHERE niSerial = ?", serial);
        if (token.isEmpty()) {
            return UNKNOWN;
        }
        long counter = Long.parseLong(token.get(0)[1]);
        for (long c = counter; c < counter + window; c++) {
            if (hotp(token.get(0)[0], c).equals(otp)) {
                return update("UPDATE NIPTOKEN SET counter = ? WHERE niSerial = ?", c + 1, serial);
            }
        }
        return OTP_REJECTED;
    }

    /** HOTP of RFC 4226: HMAC-SHA1 of the counter, dynamically truncated to 8 digits. */
    static String hotp(String secret, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[h.length - 1] & 0x0F;
        int bin = (h[o] & 0x7F) << 24 | (h[o + 1] & 0xFF) << 16 | (h[o + 2] & 0xFF) << 8 | (h[o + 3] & 0xFF);
        return String.format("%08d", bin % 100000000);
    }

    /** uid-serial is split at its last "-". */
    private static String uid(String id) {
        return id.lastIndexOf('-') < 0 ? id : id.substring(0, id.lastIndexOf('-'));
    }

    /** The serials that id names: uid-serial that one registration, uid- or a bare uid all the user's. */
    private List<String> registrations(String id) throws SQLException {
        String serial = id.lastIndexOf('-') < 0 ? "" : id.substring(id.lastIndexOf('-') + 1);
        List<String> serials = new ArrayList<>();
        for (String[] row : rows("SELECT niSerial FROM NIPTOKEN WHERE uid = ? AND (? = '' OR niSerial = ?)"
                + " ORDER BY niSerial", uid(id), serial, serial)) {
            serials.add(row[0]);
        }
        return serials;
    }

    /** The one registration that id names: a bare uid names the user's first. */
    private String registration(String id) throws SQLException {
        List<String> serials = registrations(id);
        return serials.isEmpty() ? null : serials.get(0);
    }

    private List<String[]> rows(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params)) {
            List<String[]> rows = new ArrayList<>();
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String[] row = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** Answers OK when a row changed, UNKNOWN when none did. */
    private int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate() > 0 ? OK : UNKNOWN;
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }
}
