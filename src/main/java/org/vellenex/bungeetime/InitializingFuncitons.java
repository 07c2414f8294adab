/*
 * Keeps a per-player checkpoint time and a per-player repeating task that together add played time
 * to the database. Each minute the task adds the time since the last checkpoint and moves the
 * checkpoint forward; stopTime adds the final stretch and cancels the task. All three methods are
 * synchronized, so scheduler runs and join/leave events never interleave on the maps.
 */
package org.vellenex.bungeetime;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class InitializingFuncitons {
    BungeeTimeAPI plugin;
    /**
     * Holds the last moment, in epoch ms, whose elapsed time has already been written.
     */
    private final HashMap<ProxiedPlayer, Long> timePlayer = new HashMap<>();
    private final HashMap<ProxiedPlayer, ScheduledTask> tasks = new HashMap<>();


    public InitializingFuncitons(BungeeTimeAPI plugin){
        this.plugin = plugin;
    }

    public synchronized void initTime(ProxiedPlayer player){

        long initialTimeMs = System.currentTimeMillis();
        timePlayer.put(player, initialTimeMs);

        ScheduledTask task = plugin.getProxy().getScheduler().schedule(plugin, () ->
                repeatTime(player),1L,1L, TimeUnit.MINUTES);
        tasks.put(player, task);
    }

    private synchronized void repeatTime(ProxiedPlayer player){
        // A run that was already under way when stopTime ended the session writes nothing.
        if (!timePlayer.containsKey(player)) return;
        long timeRepeatMs = System.currentTimeMillis();
        // Example: login at T, a run at T+60,000 writes 60,000 ms and moves the checkpoint; a
        // disconnect at T+90,000 then writes only the remaining 30,000 ms.
        long elapsedMs = timeRepeatMs - timePlayer.get(player);
        BungeeTimeAPI.getDb().setTime(player, elapsedMs,false);
        timePlayer.put(player, timeRepeatMs);
    }

    public synchronized void stopTime(ProxiedPlayer player){
        long leaveTimeMs = System.currentTimeMillis();
        long elapsedMs = leaveTimeMs - timePlayer.get(player);
        BungeeTimeAPI.getDb().setTime(player, elapsedMs,false);
        timePlayer.remove(player);
        // Cancelling stops further runs; a run already waiting on the lock is caught by the
        // containsKey check in repeatTime.
        tasks.remove(player).cancel();
    }
}
