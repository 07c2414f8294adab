/*
 * Handles /topTime (alias tt) for players by printing the database's player-to-time map in pages
 * of ten. paginate works out the page count, rejects a page past the end, prints a page header,
 * and then walks the map, printing only the entries whose position falls on the requested page.
 * execute always asks for page 1.
 */
package org.vellenex.bungeetime.commands;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import org.vellenex.bungeetime.BungeeTimeAPI;

public class GetTopTimeCommand extends Command {
    private BungeeTimeAPI plugin;

    public GetTopTimeCommand(BungeeTimeAPI plugin) {
        super("topTime", "org.vellenex.bungeetime.gettoptime", new String[]{"tt"});
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            paginate(sender, BungeeTimeAPI.getTopTimeList(), 1, 10);
        }
    }

    public void paginate(CommandSender sender, HashMap<ProxiedPlayer, String> list, int page, int countAll)  {
        int contentLinesPerPage = 10;
        int totalPageCount = 1;
        // Example: 25 entries gives 25 % 10 = 5, so 2 + 1 = 3 pages; 20 entries gives exactly 2;
        // an empty map keeps 1 page so the "empty" message can still be shown.
        if (list.size() % contentLinesPerPage == 0) {
            if (list.size() > 0) {
                totalPageCount = list.size() / contentLinesPerPage;
            }
        } else
            totalPageCount = list.size() / contentLinesPerPage + 1;

        if (page <= totalPageCount) {
            String paginatefirstline = (String.valueOf(page) + "/" + String.valueOf(totalPageCount));
            sender.sendMessage(new TextComponent(ChatColor.GOLD + paginatefirstline));
            if (list.isEmpty()) {
                sender.sendMessage(new TextComponent(ChatColor.WHITE + "The list is empty!"));
            } else {
                int i = 0;
                int k = 0;
                // Turns the 1-based page number into a 0-based index for the position arithmetic
                // below.
                page--;
                for(Map.Entry<ProxiedPlayer, String> entry : list.entrySet()) {
                    ProxiedPlayer key = entry.getKey();
                    String value = entry.getValue();
                    // k is the 1-based position of the current entry; i counts the entries already
                    // printed on this page.
                    k++;

                    // only print the entries that fall on the requested page
                    if (page * contentLinesPerPage + i + 1 == k && k != page * contentLinesPerPage + contentLinesPerPage + 1) {
                        // Example: for page 2 (index 1) the entry prints when k equals 11 + i, so
                        // positions 11 to 20 print and position 21 is blocked by the second test;
                        // entries follow the HashMap's iteration order.
                        i++;
                        sender.sendMessage(new TextComponent(ChatColor.DARK_AQUA + key.getDisplayName() + ", has played: " + ChatColor.GOLD + value));
                    }

                }
            }
        } else
            sender.sendMessage(new TextComponent(ChatColor.YELLOW + "There are only " + ChatColor.WHITE + totalPageCount + ChatColor.YELLOW + " pages!"));
    }
}
