/*
 * Drives every /pelnedex form through the test host's dispatch, from a console that collects
 * replies in a list and from the joined player. It checks the reply texts and the tab completions.
 */
package com.pelnedex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PelnedexCommandTest {
    @TempDir
    Path folder;

    @Test
    void eachCommandLineReachesItsCallAndTabCompletes() throws Exception {
        try (TestHost host = TestHost.running(folder)) {
            List<String> console = new ArrayList<>();
            // With console::add as the sender, each reply lands in the list, one per command in
            // order.
            host.server.dispatch(console::add, "pelnedex status");
            host.server.dispatch(console::add, "pelnedex refresh");
            host.server.dispatch(console::add, "pelnedex banner list");
            // Status must read as the state, then the event count and the heartbeat count.
            assertTrue(plain(console.get(0)).matches("PELNEDEX: .*; событий: \\d+; heartbeat: \\d+"), console.get(0));
            assertTrue(console.get(1).contains("Обновление рекламных мест запрошено"));
            assertTrue(console.get(2).contains("только игроку"));

            // Each line must draw a reply containing the given text; nosuchformat is no format
            // alias, so it falls to the usage text.
            assertReply(host, "pelnedex banner list", "- 1080x1080-02 · панель 6×6 · не отмечено");
            assertReply(host, "pelnedex banner 1080x1080 nosuchcode", "Рекламное место не найдено");
            assertReply(host, "pelnedex banner 1400x400", "Свободных мест формата 1400x400 нет");
            assertReply(host, "pelnedex banner clear nosuchcode", "Баннер не найден");
            assertReply(host, "pelnedex banner nosuchformat", "Использование: /pelnedex");

            assertEquals(List.of("status", "refresh", "banner"), host.server.complete(host.player, "pelnedex "));
            assertEquals(List.of("1408x896", "1400x400"), host.server.complete(host.player, "pelnedex banner 14"));
            assertEquals(List.of("1080x1080-01", "1080x1080-02", "1080x1080-03", "1408x896-01"),
                    host.server.complete(host.player, "pelnedex banner clear "));
        }
    }

    private static void assertReply(TestHost host, String line, String expected) {
        // Only messages added after this size count as the reply to this line.
        int before = host.player.getMessages().size();
        host.server.dispatch(host.player, line);
        List<String> replies = host.player.getMessages().subList(before, host.player.getMessages().size());
        assertTrue(replies.stream().anyMatch(reply -> plain(reply).contains(expected)), line + " -> " + replies);
    }

    private static String plain(String message) {
        // Strips the section sign and the character after it, which are the colour codes ChatColor
        // adds.
        return message.replaceAll("\u00a7.", "");
    }
}
