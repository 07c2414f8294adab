/*
 * Handles /getTime (alias gt) for players only. With no argument it shows the sender's own stored
 * time; with one argument it shows that online player's time, read through
 * BungeeTimeAPI.getPlayerTime.
 */
package org.vellenex.bungeetime.commands;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import org.vellenex.bungeetime.BungeeTimeAPI;

public class GetTimeCommand extends Command {
    private final BungeeTimeAPI plugin;

    public GetTimeCommand(BungeeTimeAPI plugin) {
        // Registers the command name, the permission node a sender needs, and the short alias.
        super("getTime", "org.vellenex.bungeetime.gettime", new String[]{"gt"});
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Console and other non-player senders get no reply at all.
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer) sender;

            if (args.length == 0){
                String time = BungeeTimeAPI.getPlayerTime(p);
                p.sendMessage(new TextComponent(ChatColor.DARK_AQUA + "Time played: " + ChatColor.GOLD + time));
            }
            if (args.length == 1){
                // Looks up players currently online by name; an unknown or offline name yields
                // null and no message is sent, and two or more arguments also produce no output.
                ProxiedPlayer  target = plugin.getProxy().getPlayer(args[0]);
                if (target != null) {
                    String time = BungeeTimeAPI.getPlayerTime(target);
                    p.sendMessage(new TextComponent(ChatColor.DARK_AQUA + target.getDisplayName() + ", has played: : " + ChatColor.GOLD + time));
                }
            }

        }
    }
}
