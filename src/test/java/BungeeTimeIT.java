/*
 * Integration tests that copy the plug-in jar named by the plugin.jar system property into a fresh
 * temporary plugins folder and start a StandInProxy on it before each test. They then drive it
 * through console lines and compare the printed chat. The helpers say, api and storedTime capture
 * that chat and reach the plug-in's static API and database by reflection, without naming its
 * classes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in from its jar into the stand-in proxy and uses it as players would.
 */
class BungeeTimeIT {
    /**
     * If plugin.jar is unset, getProperty gives null and new File(null) throws
     * NullPointerException while the class is initialized.
     */
    private static final File JAR = new File(System.getProperty("plugin.jar"));
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    @TempDir
    File plugins;
    private StandInProxy proxy;

    @BeforeEach
    void start() throws Exception {
        // A new proxy per test also becomes StandInProxy.current, which the shared static
        // ProxyServer mock answers for.
        proxy = new StandInProxy(plugins, JAR, new PrintStream(output, true));
    }

    private String say(String line) {
        // Resetting first leaves only the output of this line. trim drops the newline println
        // added, so a line with no output gives "".
        output.reset();
        proxy.console(line);
        return output.toString().trim();
    }

    private Object api(String method, Object... args) throws Exception {
        for (Method m : proxy.getPluginManager().getPlugin("BungeeTime").getClass().getMethods()) {
            // The first public method with the name is invoked with a null target, so only static
            // methods work, and an overloaded name takes whichever getMethods lists first.
            if (m.getName().equals(method)) return m.invoke(null, args);
        }
        throw new NoSuchMethodException(method);
    }

    private long storedTime(ProxiedPlayer player) throws Exception {
        Object db = api("getDb");
        return (long) db.getClass().getMethod("getTime", ProxiedPlayer.class).invoke(db, player);
    }

    @Test
    void enableWritesConfigOpensDatabaseAndRegistersCommands(@TempDir File other) throws Exception {
        File data = new File(plugins, "BungeeTime");
        // The first proxy started with no config, so the default file was written and its file
        // name timePlayed used.
        assertTrue(Files.readString(new File(data, "config.yml").toPath()).contains("Filename: timePlayed"));
        assertTrue(new File(data, "timePlayed.db").isFile());
        Set<String> commands = proxy.getPluginManager().getCommands().stream().map(Map.Entry::getKey).collect(Collectors.toSet());
        assertEquals(Set.of("gettime", "gt", "settime", "st", "toptime", "tt"), commands);

        File config = new File(other, "BungeeTime/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "SQLite:\n  Filename: other\n");
        // This second proxy starts in a folder whose config was written beforehand. The checks
        // show that an existing config is left as is and that the database name comes from it.
        new StandInProxy(other, JAR, new PrintStream(output, true));
        assertEquals("SQLite:\n  Filename: other\n", Files.readString(config.toPath()));
        assertTrue(new File(other, "BungeeTime/other.db").isFile());
        assertFalse(new File(other, "BungeeTime/timePlayed.db").exists());
    }

    @Test
    void playtimeIsAddedOnLeaveAndByTheRepeatingTask() throws Exception {
        say("join alpha");
        ProxiedPlayer alpha = proxy.getPlayer("alpha");
        // The sleep makes the time added on leave at least 300 ms.
        Thread.sleep(300);
        say("leave alpha");
        long first = storedTime(alpha);
        assertTrue(first >= 300 && first < 60_000, "stored " + first);
        say("join alpha");
        Thread.sleep(300);
        say("leave alpha");
        long second = storedTime(alpha);
        assertTrue(second >= first + 300, "stored " + second);

        say("join alpha");
        // tasks keeps insertion order, so reduce picks the task scheduled by the latest join.
        Map.Entry<Runnable, ScheduledFuture<?>> task = proxy.tasks.entrySet().stream().reduce((a, b) -> b).get();
        Thread.sleep(500);
        // Runs the task directly on the test thread instead of waiting for its period. The run
        // should add the roughly 500 ms since the join.
        task.getKey().run();
        long afterRun = storedTime(alpha);
        assertTrue(afterRun >= second + 500, "stored " + afterRun);
        Thread.sleep(100);
        say("leave alpha");
        long rest = storedTime(alpha) - afterRun;
        // A rest between 100 and 500 ms shows that leave adds only the time since the run, not the
        // time since the join.
        assertTrue(rest >= 100 && rest < 500, "rest " + rest);
        // Leaving cancels the player's repeating task.
        assertTrue(task.getValue().isCancelled());
    }

    @Test
    void getTimeShowsOwnOrOnlinePlayersTime() {
        say("join alpha");
        say("join beta");
        assertEquals("[alpha] Time played: 00:00:00", say("alpha /getTime"));
        say("alpha /setTime beta 25:01:01");
        assertEquals("[alpha] beta, has played: : 25:01:01", say("alpha /gt beta"));
        // A player who is not online gives no output at all.
        assertEquals("", say("alpha /getTime gamma"));
    }

    @Test
    void setTimeReplacesTimeOrRefuses() {
        say("join alpha");
        say("join beta");
        assertEquals("[alpha] Time set to: beta at: 25:01:01", say("alpha /setTime beta 25:01:01"));
        assertEquals("[beta] Use the correct pattern: hh:mm:ss\n[alpha] Time set to: beta at: 25:01:01", say("alpha /st beta 1:2"));
        assertEquals("[alpha] Correct usage: /setTime <player> <time (hh:mm:ss)>", say("alpha /setTime beta"));
        assertEquals("[alpha] Select a valid playername", say("alpha /setTime gamma 00:00:01"));
    }

    @Test
    void topTimeListsOnlinePlayersHighestFirstTenToAPage() {
        say("join alpha");
        say("join beta");
        say("join gamma");
        say("alpha /setTime beta 02:00:00");
        say("alpha /setTime gamma 01:00:00");
        // The caller alpha, never set, sits last with 00:00:00, and one page holds all three
        // players.
        assertEquals("[alpha] 1/1\n[alpha] beta, has played: 02:00:00\n[alpha] gamma, has played: 01:00:00\n"
                + "[alpha] alpha, has played: 00:00:00", say("alpha /topTime"));
        // With 11 players online and ten to a page, /tt shows the header 1/2 and ten entries, 11
        // lines in all.
        for (int i = 0; i < 8; i++) say("join p" + i);
        String[] lines = say("alpha /tt").split("\n");
        assertEquals("[alpha] 1/2", lines[0]);
        assertEquals(11, lines.length);
    }

    @Test
    void apiHandsOutTheTrackingOfTheListener() throws Exception {
        say("join alpha");
        ProxiedPlayer alpha = proxy.getPlayer("alpha");
        Object init = api("getInit");
        init.getClass().getMethod("stopTime", ProxiedPlayer.class).invoke(init, alpha);
        // Only alpha joined, so the single recorded task is his, and stopTime cancels it.
        assertTrue(proxy.tasks.values().iterator().next().isCancelled());
    }
}
