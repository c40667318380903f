/*
 * Records the running JVM's identity in Stata global macros and later tests whether a recorded
 * owner process is still running. identity stores the pid, the JVM start time in epoch
 * milliseconds, the lowercased canonical host name and a random nonce. check takes the pid, start
 * time and host back as arguments, looks the pid up through ProcessHandle and compares start
 * times. Its verdict goes into NESTPRESERVE_probe_status.
 */
import com.stata.sfi.Macro;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Optional;

public final class NestPreserveProcess {
    private NestPreserveProcess() {
    }

    /**
     * The runtime name is taken as "pid@host", so "4242@box" yields "4242"; with no '@' the whole
     * name is used.
     */
    private static String pid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int separator = name.indexOf('@');
        String pid = separator >= 0 ? name.substring(0, separator) : name;
        // Throws if the runtime name does not start with a numeric pid
        Long.parseLong(pid);
        return pid;
    }

    private static String startMillis() {
        return Long.toString(ManagementFactory.getRuntimeMXBean().getStartTime());
    }

    private static String host() throws Exception {
        return InetAddress.getLocalHost().getCanonicalHostName()
            .toLowerCase();
    }

    private static void set(String name, String value) {
        // Null becomes an empty string, so every macro receives a string.
        Macro.setGlobal(name, value == null ? "" : value);
    }

    /**
     * The arguments are ignored. Returns 0 on success, or 498 with status "unknown" on any
     * failure. The nonce is 100000000 plus a value in [0, 900000000), so it always has nine
     * digits.
     */
    public static int identity(String[] arguments) {
        try {
            set("NESTPRESERVE_owner_pid", pid());
            set("NESTPRESERVE_owner_start", startMillis());
            set("NESTPRESERVE_owner_host", host());
            set("NESTPRESERVE_owner_nonce",
                Integer.toString(100000000 + new SecureRandom().nextInt(900000000)));
            set("NESTPRESERVE_probe_status", "identity");
            return 0;
        }
        catch (Throwable exception) {
            set("NESTPRESERVE_probe_status", "unknown");
            return 498;
        }
    }

    /**
     * Returns 198 when there are not exactly three arguments, otherwise 0. Status starts as
     * "unknown" so that every early exit leaves a defined value.
     */
    public static int check(String[] arguments) {
        set("NESTPRESERVE_probe_status", "unknown");
        if (arguments == null || arguments.length != 3) {
            return 198;
        }
        try {
            long pid = Long.parseLong(arguments[0]);
            long started = Long.parseLong(arguments[1]);
            String ownerHost = arguments[2].toLowerCase();
            // For a different host, the status stays "unknown".
            if (!host().equals(ownerHost)) {
                return 0;
            }

            // ProcessHandle is looked up reflectively so the class still loads on older Java versions
            Class<?> processHandleType = Class.forName("java.lang.ProcessHandle");
            Optional<?> handleOptional = (Optional<?>) processHandleType
                .getMethod("of", long.class).invoke(null, pid);
            if (!handleOptional.isPresent()) {
                set("NESTPRESERVE_probe_status", "dead");
                return 0;
            }

            Object processHandle = handleOptional.get();
            if (!(Boolean) processHandleType.getMethod("isAlive")
                .invoke(processHandle)) {
                set("NESTPRESERVE_probe_status", "dead");
                return 0;
            }

            Object processInfo = processHandleType.getMethod("info")
                .invoke(processHandle);
            Optional<?> startOptional = (Optional<?>) Class.forName(
                "java.lang.ProcessHandle$Info").getMethod("startInstant")
                .invoke(processInfo);
            // If the OS gives no start instant, the status stays "unknown".
            if (!startOptional.isPresent()) {
                return 0;
            }

            // A live process whose start time differs from the recorded one is a reused pid
            long actualStart = ((Instant) startOptional.get())
                .toEpochMilli();
            // Start times match within 2000 ms: recorded 1000 and actual 2500 differ by 1500,
            // which counts as alive, while an actual 4000 differs by 3000 and counts as dead.
            long difference = Math.abs(actualStart - started);
            set("NESTPRESERVE_probe_actual_start",
                Long.toString(actualStart));
            set("NESTPRESERVE_probe_difference",
                Long.toString(difference));
            set("NESTPRESERVE_probe_status",
                difference <= 2000 ? "alive" : "dead");
            return 0;
        }
        catch (Throwable exception) {
            set("NESTPRESERVE_probe_status", "unknown");
            // Bad numbers or failed reflective calls end as "unknown", yet the method still
            // returns 0.
            return 0;
        }
    }
}
