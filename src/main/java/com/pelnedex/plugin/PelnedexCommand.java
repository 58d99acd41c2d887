/*
 * Routes /pelnedex subcommands to the plugin and its banner manager, and completes them in the tab
 * list. onCommand matches the lowercased first argument and the argument count, and answers any
 * line it cannot match with the usage text. Tab completion offers the words for the position being
 * typed and filters them by the typed prefix.
 */
package com.pelnedex.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /pelnedex: status, refresh and the banner commands, which need a player looking at a wall. */
public final class PelnedexCommand implements CommandExecutor, TabCompleter {
    private static final String USAGE = "Использование: /pelnedex status | refresh | banner list"
            + " | banner <формат> [код] | banner clear <код>";

    private final PelnedexPlugin plugin;

    public PelnedexCommand(PelnedexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercasing with the root locale makes STATUS match status under any system locale; no
        // arguments give an empty action, which falls to the usage reply.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (action.equals("status") && args.length == 1) {
            sender.sendMessage(ChatColor.GOLD + "PELNEDEX: " + ChatColor.WHITE + plugin.statusLine());
            return true;
        }
        if (action.equals("refresh") && args.length == 1) {
            plugin.requestBannerRefresh();
            sender.sendMessage(ChatColor.GREEN + "Обновление рекламных мест запрошено.");
            return true;
        }
        // Anything other than banner plus one or two words ends here, before the player check, so
        // a console gets the usage text, not the player-only message.
        if (!action.equals("banner") || args.length < 2 || args.length > 3) {
            sender.sendMessage(ChatColor.YELLOW + USAGE);
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Команды banner доступны только игроку.");
            return true;
        }
        String word = args[1].toLowerCase(Locale.ROOT);
        // list and clear are tested before format aliases. A format alone marks the next free
        // placement of that format, and a format followed by a code marks that placement.
        if (word.equals("list") && args.length == 2) {
            plugin.banners().list(player);
        } else if (word.equals("clear") && args.length == 3) {
            plugin.banners().clear(player, args[2]);
        } else if (BannerManager.isFormatAlias(word) && args.length == 2) {
            plugin.banners().markNext(player, word);
        } else if (BannerManager.isFormatAlias(word)) {
            plugin.banners().mark(player, args[2], word);
        } else {
            sender.sendMessage(ChatColor.YELLOW + USAGE);
        }
        // Always true, so Bukkit never adds its own usage message after the replies above.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(List.of("status", "refresh", "banner"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("banner")) {
            options.addAll(List.of("list", "clear"));
            options.addAll(BannerManager.formatNames());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("banner") && args[1].equalsIgnoreCase("clear")) {
            options.addAll(plugin.banners().codes());
        }
        // Options are filtered by the last word, which may be empty: for "banner 14" the typed
        // "14" keeps only formats starting with 14.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
    }
}
