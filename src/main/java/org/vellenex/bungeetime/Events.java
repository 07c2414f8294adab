/*
 * Connects proxy join and disconnect events to the shared session timer. On login the player's
 * database row is created first and a timed session then starts; on disconnect the session is
 * stopped and its last stretch is written.
 */
package org.vellenex.bungeetime;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Events implements Listener {
    BungeeTimeAPI plugin;
    InitializingFuncitons functions;

    public Events(BungeeTimeAPI plugin){
        this.plugin = plugin;
        // The instance that getInit() hands out, so start and stop go through the same maps.
        functions = BungeeTimeAPI.getInit();
    }

    @EventHandler
    public void onJoin(PostLoginEvent e){
        ProxiedPlayer player = e.getPlayer();
        // The row is created before the timer starts, so the row exists before the timer's first
        // write for this player.
        BungeeTimeAPI.getDb().createPlayer(player);
        functions.initTime(player);
    }
    @EventHandler
    public void onleave(PlayerDisconnectEvent e){
        ProxiedPlayer player = e.getPlayer();
        // stopTime expects the earlier initTime for this player to have stored a start time and a
        // task.
        functions.stopTime(player);
    }
}
