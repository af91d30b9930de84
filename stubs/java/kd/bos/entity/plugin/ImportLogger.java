// Stand-in for the import logger: messages per file row, failed bills and counted rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();
    private int failed;
    private int totalRows;

    public void log(int row, String message) {
        messages.add("row " + row + ": " + message);
    }

    public void log(int row, Throwable e) {
        messages.add("row " + row + ": " + e);
    }

    public void fail() {
        failed++;
    }

    public void signTotalRow(int rows) {
        totalRows += rows;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }

    public int getTotalRows() {
        return totalRows;
    }
}
