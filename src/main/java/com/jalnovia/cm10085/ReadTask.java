/*
 * Runs one card read on the reader's executor thread and reports the outcome through its handler.
 * The generation copied at creation decides whether the result still matters. A newer value means
 * the result is discarded. On success, the counter is advanced, so other pending tasks with the
 * same value drop theirs. Each run records its thread CPU cost and clears the running flag.
 */
package com.jalnovia.cm10085;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalnovia.cm10085.bean.IdCard;

import java.io.IOException;

final class ReadTask implements Runnable {
    final CardReader reader;
    final Intent intent;
    final int generation;

    ReadTask(CardReader reader, Intent intent, int generation) {
        super();
        this.reader = reader;
        this.intent = intent;
        this.generation = generation;
    }

    public void run() {
        reader.running = true;
        final long start = SystemClock.currentThreadTimeMillis();
        try {
            IdCard c = reader.reader.readCard(intent);

            // 已开始新的读取时丢弃本次结果
            if (generation != reader.generation)
                return;

            // Advancing here invalidates every other task created with the same generation.
            reader.generation++;

            reader.handler.sendMessage(reader.handler.obtainMessage(1, c));
        } catch (IOException ex) {
            Log.e("TEST", ex.getClass().getName());
            if (generation != reader.generation) {
                return;
            }
            reader.handler.sendMessage(reader.handler.obtainMessage(-1, ex.getMessage()));
        } catch (Exception ex) {
            ex.printStackTrace();
            if (generation != reader.generation) {
                return;
            }
            reader.handler.sendMessage(reader.handler.obtainMessage(-1, ex.getMessage()));
        } catch (Throwable e) {
            Log.e("TEST", e.getClass().getName());
            e.printStackTrace();
        } finally {
            CardReader.lastReadCost = (SystemClock.currentThreadTimeMillis() - start);
            reader.running = false;
        }
    }

}
