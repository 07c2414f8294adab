/*
 * Runs the plugin's startup and gives the other classes their shared objects through static fields
 * and getters. On enable it makes sure the config file exists, reads the SQLite filename from it,
 * and opens the database. It then builds the one session-timer instance, loads the database, and
 * registers the three commands and the join/leave listener. The static helpers convert between
 * stored milliseconds and the "hh:mm:ss" text that commands show and accept, so every caller reads
 * and writes times through the same two formats.
 */
package org.vellenex.bungeetime;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.vellenex.bungeetime.commands.GetTimeCommand;
import org.vellenex.bungeetime.commands.GetTopTimeCommand;
import org.vellenex.bungeetime.commands.SetTimeCommand;
import org.vellenex.bungeetime.database.Database;
import org.vellenex.bungeetime.database.SQLite;

public class BungeeTimeAPI extends Plugin {
    /**
     * Filled by loadConfig from the "SQLite.Filename" key and passed to the SQLite constructor, so
     * it must be read before the database is opened.
     */
    private static String dbName;


    private static Database db;
    /**
     * Single shared timer instance; Events fetches it through getInit() in its constructor, so it
     * must be set before Events is built.
     */
    private static InitializingFuncitons init;

    private static File CONFIG_FILE;
    private static final ConfigurationProvider CONFIG_PROVIDER = ConfigurationProvider.getProvider(YamlConfiguration.class);

    public static HashMap<ProxiedPlayer, String> getTopTimeList() {
        return getDb().getTopTime(); }

    public static void setPlayerTime(ProxiedPlayer player, String time) throws ParseException {
        if (getDb().exist(player)) {
            // hours may have any number of digits, minutes and seconds exactly two
            Pattern p = Pattern.compile("\\d{1,26}:\\d{2}:\\d{2}");
            // "12:05:09" and "123:00:00" pass while "1:2:3" does not; on a mismatch the warning
            // goes to the player whose time was being set, not to whoever ran the command.
            if (p.matcher(time).matches()){
                long timePlayed = convertFormatToMs(time);
                getDb().setTime(player, timePlayed,true);
            }
            else player.sendMessage(new TextComponent(ChatColor.RED + "Use the correct pattern: hh:mm:ss"));
        } else player.sendMessage(new TextComponent(ChatColor.RED + "Player doesn't match with any in the DB"));
    }
    /**
     * Returns null when the player has no database row, and callers pass that straight into their
     * chat text.
     */
    public static String getPlayerTime(ProxiedPlayer player){
        if (getDb().exist(player)) {
            long time = getDb().getTime(player);
            return convertMsToFormat(time);
        } else return null;
    }
    /**
     * Example: 3,723,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3723 % 60 = 3 seconds, so
     * "01:02:03"; hours are never wrapped, so 100 hours prints as "100:00:00".
     */
    public static String convertMsToFormat(long ms) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1L),
                TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1L));
    }
    /**
     * Example: "01:02:03" parses as 1970-01-01 01:02:03 UTC, which is 3,723,000 ms;
     * SimpleDateFormat is lenient by default, so "25:00:00" rolls into the next day and yields
     * 90,000,000 ms.
     */
    public static long convertFormatToMs(String hms) throws ParseException {
        // parsing as a time on the epoch day in UTC yields the duration in milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Without UTC the local zone offset would be added to or subtracted from every parsed
        // duration.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = sdf.parse("1970-01-01 " + hms);
        return date.getTime();
    }

    public static Database getDb(){
        return db;
    }
    public static InitializingFuncitons getInit() { return init; }
    @Override
    public void onEnable() {
        try {
            // createConfig must run first because it sets CONFIG_FILE, which loadConfig reads.
            createConfig();
            loadConfig();
            this.getLogger().info(ChatColor.AQUA + " Loading time API.");
        } catch (IOException ex) {
            this.getLogger().info(ChatColor.AQUA + " Error while creating/loading config");
            ex.printStackTrace();
            return;
        }
        try {
            // Both objects must exist before the listener at the end is constructed, since Events
            // copies getInit() once and keeps it.
            db = new SQLite(this, dbName);
            init = new InitializingFuncitons(this);
        } catch (IOException e) {
            e.printStackTrace();
            // As with the config, enabling stops here if the database can't be opened.
            return;
        }

        // Runs before any command or listener is registered, so no player event or command reaches
        // the database before this call.
        db.load();



        this.getProxy().getPluginManager().registerCommand(this, new GetTimeCommand(this));
        this.getProxy().getPluginManager().registerCommand(this, new SetTimeCommand(this));
        this.getProxy().getPluginManager().registerCommand(this, new GetTopTimeCommand(this));
        this.getProxy().getPluginManager().registerListener(this, new Events(this));

    }


    private void createConfig() throws IOException {
        File Folder = new File(this.getDataFolder().getPath());
        if (!Folder.exists()) {
            Folder.mkdir();
        }
        CONFIG_FILE = new File(this.getDataFolder(), "config.yml");

        // Defaults are written only when the file is new; an existing file is read as it stands.
        if (!CONFIG_FILE.exists()) {
            CONFIG_FILE.createNewFile();
            Configuration config = CONFIG_PROVIDER.load(CONFIG_FILE);
            addDefault(config, "SQLite.Filename", "timePlayed");
            CONFIG_PROVIDER.save(config, CONFIG_FILE);
        }
    }

    private void loadConfig() throws IOException {
        Configuration config = CONFIG_PROVIDER.load(CONFIG_FILE);
        dbName = config.getString("SQLite.Filename");
    }

    /**
     * Leaves any value already present untouched, so only missing keys are filled.
     */
    private void addDefault(Configuration config, String path, Object value){
        if (!config.contains(path)) config.set(path, value);
    }

}
