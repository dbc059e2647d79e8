package com.misarel.gsp.android.dc;

import android.app.Application;

import com.misarel.hei.android.utils.HeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Events waiting for the data center, each with a rising index. They are kept in a file of the
 * app's files dir by flushToFile, one "index TAB json" line each, and loaded again on the next
 * launch.
 */
public class DataQueue {
    private static final String TAG = "DataQueue";
    private static final String FILE_NAME = "gsp_dc_queue";
    private static final int BATCH_SIZE = 50;

    public static class Entry {
        public final long index;
        public final String data;

        Entry(long index, String data) {
            this.index = index;
            this.data = data;
        }
    }

    private final File file;
    private final LinkedList<Entry> entries = new LinkedList<Entry>();
    private long lastIndex;
    private boolean dirty;

    public DataQueue(Application app) {
        file = new File(app.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    long index = Long.parseLong(line.substring(0, tab));
                    entries.add(new Entry(index, line.substring(tab + 1)));
                    lastIndex = Math.max(lastIndex, index);
                }
            }
        } catch (Exception e) {
            HeLog.e(TAG, "Unable to load the dc queue from " + file, e);
        }
    }

    public synchronized boolean hasData() {
        return !entries.isEmpty();
    }

    /**
     * The oldest entries, at most one batch; they stay queued until delSendData.
     */
    public synchronized List<Entry> getSendData() {
        return new ArrayList<Entry>(entries.subList(0, Math.min(BATCH_SIZE, entries.size())));
    }

    /**
     * Removes every entry up to and including the given index.
     */
    public synchronized void delSendData(long index) {
        while (!entries.isEmpty() && entries.getFirst().index <= index) {
            entries.removeFirst();
            dirty = true;
        }
    }

    public synchronized void push(String data) {
        entries.add(new Entry(++lastIndex, data));
        dirty = true;
    }

    /**
     * Writes the queue to its file when it changed since the last write.
     */
    public synchronized void flushToFile() {
        if (!dirty) {
            return;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {
            for (Entry entry : entries) {
                writer.write(entry.index + "\t" + entry.data + "\n");
            }
        } catch (Exception e) {
            HeLog.e(TAG, "Unable to write the dc queue to " + tmp, e);
            return;
        }
        dirty = !tmp.renameTo(file);
    }
}
