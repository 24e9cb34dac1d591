package com.zenrivo.watchcontrol.jobs;



import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import standin.Host;
import standin.Servers;
import standin.StandInServer;
import standin.StandInRunner;

/**
 * A job as the user does it: the app from its launcher under the host, against the stand-in
 * servers. Each test is a fresh start of the app; accounts on the server differ per test.
 */
@RunWith(StandInRunner.class)
public abstract class JobTest {

    /**
     * Seeded from the clock, so repeated runs against one server are unlikely to reuse a number.
     * Within a JVM the counter makes each number unique.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 100000));

    protected final Host host = new Host();
    protected static StandInServer server;

    @BeforeClass
    public static void servers() throws Exception {
        // One server for the whole class. It is static because JUnit builds a new instance for
        // every test.
        server = Servers.up();
    }

    @Before
    public void freshWatches() {
        // Watches are reset before each test but accounts are not, which is why each test takes
        // new phone numbers.
        server.resetWatches();
    }

    @After
    public void end() {
        host.kill();
    }

    /** A phone number that no test used before in this JVM. */
    protected static String newPhone() {
        // "1390" plus the counter padded to 7 digits: counter 42 gives 13900000042, 11 digits in
        // all.
        return String.format("1390%07d", NEXT.incrementAndGet());
    }

    /** Another phone (a plain XMPP client) registers an account on the server. */
    protected static void registerElsewhere(String phone, String password) throws Exception {
        XMPPConnection c = elsewhere();
        c.connect();
        new AccountManager(c).createAccount(phone, password);
        c.disconnect();
    }

    protected static XMPPConnection elsewhere() {
        // A plain XMPP client on local port 1899 for the domain chat.server.example, without TLS.
        // No reconnection means disconnect really ends it.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 1899, "chat.server.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        return new XMPPConnection(config);
    }

    /** A user with an account whose watch (860351401 unless given) took them in, as after binding. */
    protected static String boundUser(String password, String... imeis) throws Exception {
        String phone = newPhone();
        registerElsewhere(phone, password);
        for (String imei : imeis.length == 0 ? new String[] {"860351401"} : imeis) {
            // Adoption is keyed by the user's full JID.
            server.adopt(phone + "@chat.server.example", imei);
        }
        return phone;
    }

    /** The last SMS code that the stand-in gateway delivered to this phone. */
    protected static String smsCode(String phone) throws Exception {
        // The outbox file comes from the property standin.sms.outbox, or else from the temp
        // directory. Files.readAllLines throws if it does not exist.
        File outbox = new File(System.getProperty("standin.sms.outbox",
                new File(System.getProperty("java.io.tmpdir"), "watchcontrol-sms-outbox.txt").getPath()));
        String code = null;
        for (String line : Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8)) {
            // Lines are tab separated: the phone first, and the codes in the third field, comma
            // separated. The first code is taken.
            String[] f = line.split("\t");
            if (f[0].equals(phone)) {
                // Later lines overwrite earlier ones, so the last code wins. A phone never listed
                // gives null.
                code = f[2].split(",")[0];
            }
        }
        return code;
    }

    /** Launches the app and logs in through the login screen; ends on the main screen. */
    protected void login(String phone, String password) {
        host.launch();
        host.waitFor(6000, () -> host.current().getClass().getSimpleName().equals("WatchControlLoginActivity"));
        host.type("et_account", phone);
        host.type("et_pwd", password);
        host.tap("btn_login");
        // Taps Agree on the prompt that follows the login button before the main screen appears.
        host.tap("Agree");
        await(30000, () -> host.current().getClass().getSimpleName().equals("WatcherActivity"));
    }

    /** Waits for what the user should see; fails with the screen as it is. */
    protected void await(long maxMillis, java.util.function.BooleanSupplier condition) {
        if (!host.waitFor(maxMillis, condition)) {
            throw new AssertionError("not seen in " + maxMillis + " ms:\n" + host.screen());
        }
    }

    protected boolean showing(Class<?> activity) {
        // An exact class match: subclasses do not count, and no current activity means false.
        return host.current() != null && host.current().getClass() == activity;
    }

    /** Opens the main screen's drawer as the home button does, unless it is still open, and taps an entry. */
    protected void fromDrawer(String entry) {
        // Home is pressed only when the drawer is closed, so an open drawer is used as it is.
        if (!host.current().findViewById(com.zenrivo.watchcontrol.R.id.left_drawer).isShown()) {
            host.menu("home");
            await(3000, () -> host.current().findViewById(com.zenrivo.watchcontrol.R.id.left_drawer).isShown());
        }
        host.tap(entry);
    }

}
