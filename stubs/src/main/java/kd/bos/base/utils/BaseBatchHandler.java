// Stand-in for the host's BaseBatchHandler: hands a list to an action in consecutive batches of 1000.
package kd.bos.base.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BaseBatchHandler {

    private static final int BATCH_SIZE = 1000;

    public static <T> void handle(List<T> list, Consumer<List<T>> action) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int from = 0; from < list.size(); from += BATCH_SIZE) {
            int to = Math.min(from + BATCH_SIZE, list.size());
            action.accept(new ArrayList<>(list.subList(from, to)));
        }
    }
}
