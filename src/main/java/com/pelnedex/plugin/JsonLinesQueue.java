package com.pelnedex.plugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue kept in memory and written whole, one JSON line an item, after every change, so it outlives a
 * failed send and a restart. Its members are synchronized: async tasks and the main thread share it.
 */
abstract class JsonLinesQueue<T> {
    protected final List<T> items = new ArrayList<>();
    private final Path file;
    private final String header;

    /** A file whose first line is not the header is left unread, and replaced on the next change. */
    JsonLinesQueue(Path file, Class<T> type, String header) {
        this.file = file;
        this.header = header;
        try {
            if (!Files.isRegularFile(file)) return;
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals(header)) return;
            for (String line : lines.subList(1, lines.size())) {
                if (!line.isBlank()) items.add(PelnedexApiClient.GSON.fromJson(line, type));
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public synchronized void add(T item) {
        items.add(item);
        save();
    }

    public synchronized int size() {
        return items.size();
    }

    /** The oldest items, at most max of them. */
    public synchronized List<T> peek(int max) {
        return List.copyOf(items.subList(0, Math.min(max, items.size())));
    }

    // Written to a temporary file first and moved over the old one, so a crash never leaves half a file.
    protected void save() {
        List<String> lines = new ArrayList<>();
        lines.add(header);
        for (T item : items) lines.add(PelnedexApiClient.GSON.toJson(item));
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
