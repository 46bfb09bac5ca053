/*
 * Pins PlaybackQueue's two list operations on any item that exposes a queue id. history builds the
 * rows kept before a newly current one. continuation picks the new rows to append. Row is the
 * smallest possible item, and ids turns results into strings for comparison.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlaybackQueueTest {
    /**
     * Row does not override equals, so the same-id case below only passes if PlaybackQueue
     * compares by queueId.
     */
    private static final class Row implements PlaybackQueue.Item {
        final String id;
        Row(String id) { this.id = id; }
        @Override public String queueId() { return id; }
    }

    private static List<Row> rows(String prefix, int count) {
        List<Row> rows = new ArrayList<>();
        for (int index = 0; index < count; index++) rows.add(new Row(prefix + index));
        return rows;
    }

    private static List<String> ids(List<Row> rows) {
        List<String> ids = new ArrayList<>();
        for (Row row : rows) ids.add(row.id);
        return ids;
    }

    @Test
    public void historyKeepsFiftyEarlierRowsAndTheCurrentOnce() {
        List<Row> queue = rows("q", 60);
        // The new row differs from q55, so q55 counts as history: the 50 rows kept are q6 to q55,
        // and the new row is the 51st.
        List<Row> moved = PlaybackQueue.history(queue, 55, new Row("new"));
        assertEquals(51, moved.size());
        assertEquals("q6", moved.get(0).id);
        assertEquals("q55", moved.get(49).id);
        assertEquals("new", moved.get(50).id);
        // A row with q55's id is not kept twice: history is q5 to q54 and the row ends the list.
        List<Row> same = PlaybackQueue.history(queue, 55, new Row("q55"));
        assertEquals(Arrays.asList("q5", "q54", "q55"), Arrays.asList(same.get(0).id, same.get(49).id, same.get(50).id));
        // A null queue, or an index equal to the queue's size, leaves only the new row.
        assertEquals(1, PlaybackQueue.history(null, 0, new Row("new")).size());
        assertEquals(1, PlaybackQueue.history(queue, 60, new Row("new")).size());
    }

    @Test
    public void continuationAddsAtMostTwelveNewRowsUpToFiveHundred() {
        // The candidates begin with q0 and q1, which are already queued, then c0 twice; only new
        // ids are taken, each once, stopping at twelve: c0 to c11.
        List<Row> candidates = new ArrayList<>(rows("q", 2));
        candidates.add(new Row("c0"));
        candidates.addAll(rows("c", 20));
        List<Row> added = PlaybackQueue.continuation(rows("q", 3), candidates);
        assertEquals(ids(rows("c", 12)), ids(added));
        // With 495 rows queued only five more fit under 500, so c0 to c4.
        assertEquals(ids(rows("c", 5)), ids(PlaybackQueue.continuation(rows("q", 495), rows("c", 20))));
    }
}
