package org.vellenex.bungeetime.database;

import java.util.HashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * The store of every player's time in milliseconds, keyed by the player's UUID.
 */
public abstract class Database {

    /**
     * Readies the store, creating its table when absent.
     */
    public abstract void load();

    /**
     * Adds the player with a time of 0 only when absent, so a returning player keeps his time.
     */
    public abstract void createPlayer(ProxiedPlayer player);

    public abstract boolean exist(ProxiedPlayer player);

    public abstract long getTime(ProxiedPlayer player);

    /**
     * With replace false, ms is added to the stored time; with true, it replaces it.
     */
    public abstract void setTime(ProxiedPlayer player, long ms, boolean replace);

    /**
     * The stored players who are online now, highest time first, each mapped to his formatted time.
     */
    public abstract HashMap<ProxiedPlayer, String> getTopTime();
}
