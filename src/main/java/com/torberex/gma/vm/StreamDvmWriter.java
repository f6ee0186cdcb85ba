/*
 * Serialises outgoing DVM chunks on a dedicated thread: callers enqueue chunks through write(),
 * and run() takes them in order from a blocking queue, writing and flushing each one. stop(), or a
 * write failure, drops pending chunks and makes write() discard new ones.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StreamDvmWriter implements Runnable {
  /**
   * Queue sentinel compared by identity; taking it ends run().
   */
  private static final Object POISON = new Object();
  private final DataOutputStream mOutputStream;
  /**
   * Sequence number placed in each AUI order, starting at 0 and rising by one per writeAui call.
   */
  private int mCmd = 0;

  private static final byte[] EMPTY_ORDER = {'\n'};

  private final BlockingQueue<Object> mPendingData = new LinkedBlockingQueue<Object>();
  private volatile boolean mIsStopped;

  public StreamDvmWriter(StreamDvmConnection dvmConnection, BufferedOutputStream outputStream, String procId) {
    Log.v("public StreamDvmWriter(dvmConnection='", dvmConnection, "', outputStream='", outputStream, "', procId='", procId, "')");
    mOutputStream = new DataOutputStream(outputStream);
  }

  public void start() {
    Log.v("public void start()");
    new Thread(this, "StreamDvmWriter").start();
  }

  public void run() {
    try {
      Object obj;
      // take() blocks while the queue is empty, so the thread idles until a chunk or POISON
      // arrives; each chunk is flushed on its own.
      while ((obj = mPendingData.take()) != POISON) {
        DvmChunk chunk = (DvmChunk) obj;
        chunk.write(mOutputStream);
        mOutputStream.flush();
      }
    } catch (InterruptedException ie) {
      Log.e("[VM] Interrupting BlockingQueue.take should never happen", ie);
    } catch (IOException e) {
      Log.e(e);
      mIsStopped = true;
      mPendingData.clear();
      try {
        mOutputStream.close();
      } catch (IOException ignored) {
      }
    }

    Log.d("DVM writer thread stopped");
  }

  public final void writeEmpty() {
    Log.v("public void writeEmpty()");
    write(new DvmChunk(DvmChunk.Type.AUI, EMPTY_ORDER));
    Log.d("[VM] AUI written");
  }

  /**
   * Wraps content as an AUI order; a first call with "x" sends "event _om 0{}{x}\n", and the next
   * call uses 1.
   */
  public final void writeAui(String content) {
    Log.v("public void writeAui(content='", content, "')");
    StringBuilder sb = new StringBuilder();
    sb.append("event _om ");
    sb.append(mCmd++);
    sb.append("{}{");
    sb.append(content);
    sb.append("}\n");

    String s = sb.toString();
    Log.d(s);
    if (DebugService.isRunning()) {
      DebugService.getInstance().appendLog(s);
    }

    byte[] data;
    try {
      data = s.getBytes(StreamDvmConnection.getEncoding());
      write(new DvmChunk(DvmChunk.Type.AUI, data));
      Log.d("[VM] AUI written");
    } catch (UnsupportedEncodingException e) {
      Log.e("[VM] Unsupported encoding. Shouldn't happen", e);
    }
  }

  public void write(DvmChunk chunk) {
    Log.v("public void write(chunk='", chunk, "')");
    if (!mIsStopped) {
      try {
        mPendingData.put(chunk);
      } catch (InterruptedException e) {
        Log.e("[VM] Interrupting BlockingQueue.put should never happen", e);
      }
    }
  }

  /**
   * Clearing before adding POISON drops unsent chunks and makes POISON the next item taken, so
   * run() stops after any write already in progress.
   */
  public void stop() {
    Log.v("public void stop()");
    Log.d("Stop dvm writer thread");
    mIsStopped = true;
    mPendingData.clear();
    mPendingData.add(POISON);
  }
}
