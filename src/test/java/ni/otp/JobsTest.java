/*
 * Checks each Proc00F* job against the AuthServer that the base class starts before every test, so
 * each test begins with a fresh in-memory database. Most tests first register token 12345678 to
 * alice. They then call the job's response with HOST and the per-test port. Each test asserts the
 * job's return value and the state that follows. That state is read back through status, through
 * command 7071 for a token's current code, or through command 6984, which runs raw SQL on the
 * server's tables.
 */
package ni.otp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** One test a job, each through the class's own response against the stand-in in-process. */
class JobsTest extends StandInCase {

    @Test
    void f1RegistersTheTokenToTheUser() {
        // Before any registration the server finds no token for this uid and serial, so status
        // gives 6102, the server's UNKNOWN.
        assertEquals(6102, status("alice-12345678"));
        register("alice", "12345678");
        assertEquals(1, status("alice-12345678"));
    }

    @Test
    void f1aChecksTheOtpThenRegistersAndRecordsTheUser() {
        // Command 7071 answers the code at the token's current counter without moving the counter,
        // so this is the OTP the server will accept next.
        String otp = ask(7071, "23456789");
        assertEquals(1, new Proc00F1A().response("bob", "23456789", otp, HOST, port));
        assertEquals(1, status("bob-23456789"));
        // ask keeps only the first field of the reply, so this checks the first uid value the
        // query returns.
        assertEquals("bob-23456789", ask(6984, "SELECT uid FROM niusers"));
    }

    @Test
    void f1rEndsTheRegistrationAndDeletesTheUser() {
        register("alice", "12345678");
        // The niusers row is inserted by hand so the job has a user record to remove.
        ask(6984, "INSERT INTO niusers (uid) VALUES ('alice-12345678')");
        assertEquals(1, new Proc00F1R().response("alice", "12345678", HOST, port));
        assertEquals(6102, status("alice-12345678"));
        // ask gives "" when the reply carries no field, so this holds only if the query returned
        // no rows.
        assertEquals("", ask(6984, "SELECT uid FROM niusers"));
    }

    @Test
    void f2AnswersTheUserStatus() {
        register("alice", "12345678");
        assertEquals(1, status("alice-12345678"));
        // The same serial under another uid is unknown, because the server matches uid and serial
        // together.
        assertEquals(6102, status("bob-12345678"));
    }

    @Test
    void f2aListsSerialAndCardFlagOfEachToken() {
        register("alice", "12345678");
        // The trailing dash with an empty serial is expected to cover every token of alice; each
        // token gives a serial and card flag pair.
        assertArrayEquals(new String[] {"12345678", "N"}, new Proc00F2A().response("alice-", HOST, port));
    }

    @Test
    void f3DeletesTheUser() {
        register("alice", "12345678");
        ask(6984, "INSERT INTO niusers (uid) VALUES ('alice-12345678')");
        assertEquals(1, new Proc00F3().response("alice-12345678", HOST, port));
        // The bare uid now matches no token, so the token itself was freed and not only the
        // uid-serial pair.
        assertEquals(6102, status("alice"));
        assertEquals("", ask(6984, "SELECT uid FROM niusers"));
    }

    @Test
    void f4LocksTheUser() {
        register("alice", "12345678");
        assertEquals(1, new Proc00F4().response("alice-12345678", HOST, port));
        // After locking, status is expected to move from 1 to 6113.
        assertEquals(6113, status("alice-12345678"));
    }

    @Test
    void f5UnlocksTheUser() {
        register("alice", "12345678");
        // Locks first so the unlock has a flag to reverse.
        new Proc00F4().response("alice-12345678", HOST, port);
        assertEquals(1, new Proc00F5().response("alice-12345678", HOST, port));
        assertEquals(1, status("alice-12345678"));
    }

    @Test
    void f6SuspendsTheUser() {
        register("alice", "12345678");
        assertEquals(1, new Proc00F6().response("alice-12345678", HOST, port));
        assertEquals(6096, status("alice-12345678"));
    }

    @Test
    void f7ResumesTheUser() {
        register("alice", "12345678");
        new Proc00F6().response("alice-12345678", HOST, port);
        assertEquals(1, new Proc00F7().response("alice-12345678", HOST, port));
        assertEquals(1, status("alice-12345678"));
    }

    @Test
    void f8VerifiesACode() {
        register("alice", "12345678");
        // A freshly fetched, unused code matches the token's current counter.
        assertEquals(1, new Proc00F8().response("alice-12345678", ask(7071, "12345678"), HOST, port));
    }

    @Test
    void f9VerifiesTheOtpOnceAndResumesASuspendedUser() {
        register("alice", "12345678");
        new Proc00F6().response("alice-12345678", HOST, port);
        String otp = ask(7071, "12345678");
        assertEquals(1, new Proc00F9().response("alice-12345678", otp, HOST, port));
        assertEquals(1, status("alice-12345678"));
        // The server moves the counter past an accepted code, so replaying the same OTP must fail.
        assertNotEquals(1, new Proc00F9().response("alice-12345678", otp, HOST, port));
        // Each call fetches a new code because the one before it was consumed. The bare uid and
        // the extra "3000" argument take the other overload.
        assertEquals(1, new Proc00F9().response("alice", ask(7071, "12345678"), HOST, port, "3000"));
        assertEquals(1, new Proc00F9().response2("alice", ask(7071, "12345678"), HOST, port, "3000", "key", "value"));
    }

    @Test
    void faEndsTheRegistrationOnlyOfACardFlaggedD() {
        register("alice", "12345678");
        // While the card flag is still N, the job is expected to refuse with 6088 and leave the
        // token registered.
        assertEquals(6088, new Proc00FA().response("alice", HOST, port));
        // The update has no WHERE clause, so every token's card flag becomes D.
        ask(6984, "UPDATE NIPTOKEN SET cardFlag = 'D'");
        assertEquals(1, new Proc00FA().response("alice", HOST, port));
        assertEquals(6102, status("alice"));
    }

    @Test
    void fbIssuesTheFirstFreeToken() {
        register("alice", "12345678");
        // The server hands out free tokens in serial order, and alice holds 12345678, so carol
        // gets 23456789.
        assertEquals("23456789", new Proc00FB().response("carol", HOST, port));
        assertEquals(1, status("carol-23456789"));
    }

    @Test
    void fcGivesTheTokensCurrentCode() {
        register("alice", "12345678");
        String code = new Proc00FC().response("alice-12345678", HOST, port);
        // The server formats codes with %08d, so the length is 8 even for a small value.
        assertEquals(8, code.length());
        assertEquals(ask(7071, "12345678"), code);
    }

    @Test
    void fqQueriesTheUser() {
        register("alice", "12345678");
        // The values follow the server's column order uid, niDistLoca, niSerial, cardFlag,
        // userFlag; TPE is this token's niDistLoca.
        assertArrayEquals(new String[] {"alice", "TPE", "12345678", "N", "N"},
                new Proc00FQ().response("alice", HOST, port));
    }

    @Test
    void fuWritesTheNewAlias() {
        register("alice", "12345678");
        assertEquals(1, new Proc00FU().response("alice-12345678", "ally", HOST, port));
        // The alias is read back by uid, which also shows the token stayed registered to alice.
        assertEquals("ally", ask(6984, "SELECT alias FROM NIPTOKEN WHERE uid = 'alice'"));
    }
}
