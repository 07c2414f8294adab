// A stand-in for the BungeeCord proxy, which no registry serves here and which no Minecraft client
// can reach: it does the proxy's part and no more. It loads the plug-in from its jar with the real
// API's PluginManager, then reads console lines: "join NAME", "leave NAME", "NAME /command args".
// Every message a player receives is printed as "[NAME] text".

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import org.mockito.stubbing.Answer;

public class StandInProxy {
    // ProxyServer.setInstance takes one instance a JVM, so it answers for the proxy started last.
    private static StandInProxy current;
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r, "StandInProxy scheduler");
        thread.setDaemon(true);
        return thread;
    });

    static {
        ProxyServer proxy = mock(ProxyServer.class);
        Logger logger = Logger.getLogger("StandInProxy");
        TaskScheduler scheduler = mock(TaskScheduler.class);
        when(proxy.getLogger()).thenReturn(logger);
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        when(proxy.getScheduler()).thenReturn(scheduler);
        when(proxy.getPluginsFolder()).thenAnswer(i -> current.pluginsFolder);
        when(proxy.getPluginManager()).thenAnswer(i -> current.pluginManager);
        when(proxy.getPlayers()).thenAnswer(i -> current.players.values());
        when(proxy.getPlayer(any(String.class))).thenAnswer(i -> current.players.get(i.<String>getArgument(0)));
        when(proxy.getPlayer(any(UUID.class))).thenAnswer(i -> current.players.values().stream()
                .filter(p -> p.getUniqueId().equals(i.getArgument(0))).findFirst().orElse(null));
        // The owning plug-in argument (index 0) is ignored and every proxy shares one daemon
        // thread, unlike BungeeCord, whose scheduler records each task's plug-in so it can cancel
        // all of them for that plug-in.
        when(scheduler.schedule(any(), any(), anyLong(), anyLong(), any())).thenAnswer(i -> {
            Runnable task = i.getArgument(1);
            ScheduledFuture<?> future = EXECUTOR.scheduleAtFixedRate(task, i.getArgument(2), i.getArgument(3), i.getArgument(4));
            current.tasks.put(task, future);
            ScheduledTask scheduled = mock(ScheduledTask.class);
            doAnswer(c -> future.cancel(false)).when(scheduled).cancel();
            return scheduled;
        });
        ProxyServer.setInstance(proxy);
    }

    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager;
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    /** Every task the plug-in handed to the scheduler, with its repeating run. */
    public final Map<Runnable, ScheduledFuture<?>> tasks = new LinkedHashMap<>();

    public StandInProxy(File pluginsFolder, File pluginJar, PrintStream out) throws IOException {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        current = this;
        pluginsFolder.mkdirs();
        Files.copy(pluginJar.toPath(), new File(pluginsFolder, pluginJar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        pluginManager = new PluginManager(ProxyServer.getInstance());
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    public void console(String line) {
        String[] words = line.trim().split(" ", 2);
        if (words.length < 2) {
            out.println("Use: join NAME | leave NAME | NAME /command args");
        } else if (words[0].equals("join")) {
            ProxiedPlayer player = player(words[1]);
            players.put(words[1], player);
            pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        } else if (words[0].equals("leave") && players.containsKey(words[1])) {
            pluginManager.callEvent(new PlayerDisconnectEvent(players.get(words[1])));
            players.remove(words[1]);
        } else if (players.containsKey(words[0]) && words[1].startsWith("/")) {
            pluginManager.dispatchCommand(players.get(words[0]), words[1].substring(1));
        } else {
            out.println(words[0] + " is not online");
        }
    }

    private ProxiedPlayer player(String name) {
        ProxiedPlayer player = mock(ProxiedPlayer.class);
        Answer<Void> print = i -> {
            Object message = i.getArgument(0);
            String text = message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : (String) message;
            out.println("[" + name + "] " + ChatColor.stripColor(text));
            return null;
        };
        when(player.getName()).thenReturn(name);
        when(player.getDisplayName()).thenReturn(name);
        // The UUID is derived from the name alone, unlike BungeeCord in online mode, where it
        // comes from the player's account.
        when(player.getUniqueId()).thenReturn(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
        // Every permission check succeeds here, unlike BungeeCord, which answers from the
        // permissions it has configured for the player.
        when(player.hasPermission(any())).thenReturn(true);
        doAnswer(print).when(player).sendMessage(any(BaseComponent.class));
        doAnswer(print).when(player).sendMessage(any(String.class));
        return player;
    }

    /** Usage: StandInProxy PLUGIN_JAR; the plugins folder is target/proxy/plugins. */
    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File("target/proxy/plugins"), new File(args[0]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) proxy.console(line);
        }
    }
}
