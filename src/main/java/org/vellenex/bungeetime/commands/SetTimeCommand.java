/*
 * Handles /setTime <player> <hh:mm:ss> (alias st) for players only. It looks up the online target,
 * hands the time text to BungeeTimeAPI.setPlayerTime for checking and storing, then reads the
 * stored time back to confirm it to the sender.
 */
package org.vellenex.bungeetime.commands;

import java.text.ParseException;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import org.vellenex.bungeetime.BungeeTimeAPI;

public class SetTimeCommand extends Command {
    private final BungeeTimeAPI plugin;

    public SetTimeCommand(BungeeTimeAPI plugin) {
        super("setTime", "org.vellenex.bungeetime.settime", new String[]{"st"});
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer) sender;
            // Both zero and one argument get the usage line; any arguments past the second are
            // ignored.
            if (args.length == 0){
                p.sendMessage(new TextComponent(ChatColor.RED +"Correct usage: /setTime <player> <time (hh:mm:ss)>"));
                return;
            }
            if (args.length == 1){
                p.sendMessage(new TextComponent(ChatColor.RED + "Correct usage: /setTime <player> <time (hh:mm:ss)>"));
                return;
            }
            // Only players currently online on the proxy can be targeted.
            ProxiedPlayer  target = plugin.getProxy().getPlayer(args[0]);
            if (target != null) {
                try {
                    BungeeTimeAPI.setPlayerTime(target, args[1]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The confirmation reads the value back from the database, so after a rejected
                // pattern it shows the old, unchanged time.
                p.sendMessage(new TextComponent(ChatColor.DARK_AQUA + "Time set to: " + target.getName() + " at: " + ChatColor.GOLD + BungeeTimeAPI.getPlayerTime(target)));
            }
            else  p.sendMessage(new TextComponent(ChatColor.DARK_AQUA + "Select a valid playername"));
        }
    }
}
