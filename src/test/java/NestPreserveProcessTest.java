/*
 * Tests a process-identity helper that talks only through global macros. identity is expected to
 * record this JVM's pid, start time, lowercased host and a nonce. check takes a pid, a start time
 * and a host, and is expected to answer alive, dead or unknown in NESTPRESERVE_probe_status along
 * with a return code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.stata.sfi.Macro;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import org.junit.Test;

public class NestPreserveProcessTest {
    /**
     * The canonical host name is lowercased so it compares equal to the recorded owner host.
     */
    private static String host() throws Exception {
        return InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
    }

    private static String check(int code, String... arguments) {
        // The status is cleared first so a value left by an earlier call cannot satisfy the
        // assertion.
        Macro.setGlobal("NESTPRESERVE_probe_status", null);
        assertEquals(code, NestPreserveProcess.check(arguments));
        return Macro.getGlobal("NESTPRESERVE_probe_status");
    }

    @Test
    public void identityRecordsThisProcess() throws Exception {
        assertEquals(0, NestPreserveProcess.identity(new String[0]));
        assertEquals("identity", Macro.getGlobal("NESTPRESERVE_probe_status"));
        String name = ManagementFactory.getRuntimeMXBean().getName();
        assertEquals(name.substring(0, name.indexOf('@')),
            Macro.getGlobal("NESTPRESERVE_owner_pid"));
        assertEquals(Long.toString(ManagementFactory.getRuntimeMXBean().getStartTime()),
            Macro.getGlobal("NESTPRESERVE_owner_start"));
        assertEquals(host(), Macro.getGlobal("NESTPRESERVE_owner_host"));
        // The nonce must be exactly nine digits with no leading zero.
        assertTrue(Macro.getGlobal("NESTPRESERVE_owner_nonce").matches("[1-9][0-9]{8}"));
    }

    @Test
    public void checkOfThisProcessIsAlive() throws Exception {
        NestPreserveProcess.identity(new String[0]);
        // The host is uppercased to show that the host comparison ignores case.
        assertEquals("alive", check(0, Macro.getGlobal("NESTPRESERVE_owner_pid"),
            Macro.getGlobal("NESTPRESERVE_owner_start"), host().toUpperCase()));
        assertTrue(Long.parseLong(Macro.getGlobal("NESTPRESERVE_probe_difference")) <= 2000);
    }

    @Test
    public void checkOfEndedOrReusedProcessIsDead() throws Exception {
        // The shell prints its own pid and exits, so after waitFor that pid names an ended
        // process.
        Process child = new ProcessBuilder("sh", "-c", "echo $$").start();
        String childPid = new BufferedReader(
            new InputStreamReader(child.getInputStream())).readLine();
        child.waitFor();
        assertEquals("dead", check(0, childPid, "0", host()));

        NestPreserveProcess.identity(new String[0]);
        long start = Long.parseLong(Macro.getGlobal("NESTPRESERVE_owner_start"));
        // This is the live pid with a start time one hour (3600000 ms) late, which must count as
        // dead, like a reused pid.
        assertEquals("dead", check(0, Macro.getGlobal("NESTPRESERVE_owner_pid"),
            Long.toString(start + 3600000), host()));
    }

    @Test
    public void checkIsUnknownForOtherHostsAndBadArguments() throws Exception {
        assertEquals("unknown", check(0, "1", "0", "another." + host()));
        // Only two arguments yields code 198, and the status is still set to unknown.
        assertEquals("unknown", check(198, "1", "0"));
        assertEquals("unknown", check(0, "one", "0", host()));
    }
}
