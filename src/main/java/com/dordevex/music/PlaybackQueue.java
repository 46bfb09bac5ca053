/*
 * Builds the play history up to the current item and picks new items to extend a queue, comparing
 * items only by queueId.
 */
package com.dordevex.music;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PlaybackQueue {
    interface Item { String queueId(); }
    private PlaybackQueue() {}

    static <T extends Item> List<T> history(List<T> queue, int currentIndex, T current) {
        ArrayList<T> out = new ArrayList<>();
        if (queue != null && currentIndex >= 0 && currentIndex < queue.size()) {
            // When the item at currentIndex is current itself it is left out so current is not
            // listed twice; e.g. index 60 gives items 10–59 plus current, at most 51 entries.
            int end = queue.get(currentIndex).queueId().equals(current.queueId()) ? currentIndex : currentIndex + 1;
            for (int i = Math.max(0, end - 50); i < end; i++) out.add(queue.get(i));
        }
        out.add(current);
        return out;
    }

    static <T extends Item> List<T> continuation(List<T> queue, List<T> candidates) {
        ArrayList<T> out = new ArrayList<>();
        Set<String> present = new HashSet<>();
        // Hasta 12 candidatos nuevos, sin que la cola pase de 500 entradas.
        for (T item : queue) present.add(item.queueId());
        for (T candidate : candidates) {
            if (queue.size() + out.size() >= 500 || out.size() >= 12) break;
            // A candidate already in the queue, or already chosen earlier in this call, is
            // skipped.
            if (present.add(candidate.queueId())) out.add(candidate);
        }
        return out;
    }
}
