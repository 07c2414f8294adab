/*
 * Keeps each player's play time in one SQLite table, time_played, with the UUID string as primary
 * key and the milliseconds as a BIGINT. Every call opens a fresh JDBC connection through
 * getSQLConnection, runs one statement and closes it, so no connection outlives a call. load must
 * run first so the table exists. Writes go through update and single-player reads through
 * queryTime, and both print SQL errors instead of throwing them.
 */
package org.vellenex.bungeetime.database;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.vellenex.bungeetime.BungeeTimeAPI;

/**
 * The database is the file <dbName>.db in the plugin's data folder.
 */
public class SQLite extends Database {
    private final BungeeTimeAPI plugin;
    private final String url;

    public SQLite(BungeeTimeAPI plugin, String dbName) throws IOException {
        this.plugin = plugin;
        // createNewFile throws IOException if the data folder does not exist yet, so the folder
        // must be made before this constructor runs.
        File dbFile = new File(plugin.getDataFolder(), dbName + ".db");
        if (!dbFile.exists()) {
            dbFile.createNewFile();
        }
        // The path is used as given, so a relative data folder such as plugins/BungeeTime gives
        // jdbc:sqlite:plugins/BungeeTime/timePlayed.db, resolved against the working directory.
        url = "jdbc:sqlite:" + dbFile.getPath();
    }

    private Connection getSQLConnection() throws SQLException {
        // The driver sits in the plugin's jar, so it is loaded by name through the plugin's class loader.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ex) {
            throw new SQLException("SQLite JDBC driver not found", ex);
        }
        return DriverManager.getConnection(url);
    }

    /**
     * Binds values to placeholders 1 to n in order. A failed statement is only printed, so callers
     * cannot tell whether a write happened.
     */
    private void update(String sql, Object... values) {
        try (Connection conn = getSQLConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null for players not in the database.
     */
    private Long queryTime(ProxiedPlayer player) {
        try (Connection conn = getSQLConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT time FROM time_played WHERE uuid = ?")) {
            ps.setString(1, player.getUniqueId().toString());
            ResultSet rs = ps.executeQuery();
            // uuid is the primary key, so there is at most one row. No row gives null, and the
            // ResultSet closes along with its statement.
            return rs.next() ? rs.getLong("time") : null;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void load() {
        update("CREATE TABLE IF NOT EXISTS time_played (uuid VARCHAR(36) NOT NULL PRIMARY KEY, time BIGINT NOT NULL)");
    }

    @Override
    public void createPlayer(ProxiedPlayer player) {
        // OR IGNORE skips the insert on a primary key conflict, which leaves an existing time
        // untouched.
        update("INSERT OR IGNORE INTO time_played (uuid, time) VALUES (?, 0)", player.getUniqueId().toString());
    }

    @Override
    public boolean exist(ProxiedPlayer player) {
        return queryTime(player) != null;
    }

    @Override
    public long getTime(ProxiedPlayer player) {
        Long time = queryTime(player);
        // Gives 0 both for an absent player and for a failed query.
        return time == null ? 0 : time;
    }

    @Override
    public void setTime(ProxiedPlayer player, long ms, boolean replace) {
        // Neither UPDATE touches a row for a player never created, so nothing is stored for them.
        // With replace false, a stored 1000 and ms 500 give 1500.
        if (replace) update("UPDATE time_played SET time = ? WHERE uuid = ?", ms, player.getUniqueId().toString());
        else update("UPDATE time_played SET time = time + ? WHERE uuid = ?", ms, player.getUniqueId().toString());
    }

    @Override
    public HashMap<ProxiedPlayer, String> getTopTime() {
        // A LinkedHashMap keeps the order of the query for /topTime.
        HashMap<ProxiedPlayer, String> top = new LinkedHashMap<>();
        try (Connection conn = getSQLConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT uuid, time FROM time_played ORDER BY time DESC")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Only online players have a ProxiedPlayer.
                ProxiedPlayer player = plugin.getProxy().getPlayer(UUID.fromString(rs.getString("uuid")));
                // Rows of offline players are read but skipped. Insertion keeps the descending
                // order of the query.
                if (player != null) top.put(player, BungeeTimeAPI.convertMsToFormat(rs.getLong("time")));
            }
        } catch (SQLException ex) {
            // On an error partway through, the rows already read are still returned.
            ex.printStackTrace();
        }
        return top;
    }
}
