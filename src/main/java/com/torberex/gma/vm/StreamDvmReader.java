/*
 * Reads a DVM input stream on its own thread and turns what arrives into android Messages for an
 * application Handler. The stream starts as newline-terminated text lines, and a "meta" or
 * "filetransfer" line can switch the reader to encapsulated mode, where it reads length-prefixed
 * chunks instead. AUI chunks are cut at newlines into one Message per line, file-transfer chunks
 * go to the connection, and other chunk types become bare Messages. Every Message passes through
 * postEvent, which queues it under mHandlerLock until setHandler supplies a Handler. stop() drops
 * the queue and closes the stream so the read loop ends on the resulting IOException.
 */
package com.torberex.gma.vm;

import android.os.Handler;
import android.os.Message;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class StreamDvmReader implements Runnable {
  /**
   * A text line read in raw mode, kept with its trailing newline, paired with the Type chosen from
   * its prefix.
   */
  public class RawData {
    private final Type mType;
    private final String mData;

    RawData(Type type, String data) {
      mType = type;
      mData = data;
    }

    public Type getType() {
      return mType;
    }

    public String getData() {
      return mData;
    }
  }

  private final int DEFAULT_BUFFER_SIZE = 4096;

  public enum Type {
    META("meta"),
    META_FILE_TRANSFER("filetransfer"),
    UNKNOWN(null);

    private final String mStartWithFlag;

    Type(String startWithFlag) { mStartWithFlag = startWithFlag; }

    public String getStartWithFlag() { return mStartWithFlag; }

    /**
     * Returns the first constant, in declaration order, whose flag is a prefix of value, so "meta
     * ..." gives META; UNKNOWN is skipped because its flag is null and is returned when nothing
     * matches. A null value throws NullPointerException at startsWith.
     */
    public static Type fromValue(String value) {
      Log.v("public Type fromValue(value='", value, "')");
      for (Type state : values()) {
        if (state.getStartWithFlag() != null && value.startsWith(state.getStartWithFlag())) return state;
      }
      return UNKNOWN;
    }
  }

  private final StreamDvmConnection mDvmConnection;
  private final DataInputStream mInputStream;
  /**
   * Holds the bytes of an AUI line whose newline has not arrived yet, carried across chunks; size
   * zero means no partial line is pending.
   */
  private final ByteArrayOutputStream mAuiDataBuffer = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
  private Handler mApplicationHandler;
  private final Object mHandlerLock = new Object();
  /**
   * Messages waiting for a Handler, in posting order; touched only while holding mHandlerLock.
   */
  private final LinkedList<Message> mPendingData = new LinkedList<Message>();
  /**
   * Starts in raw line mode; once run() sets it to true it is never cleared, so the rest of the
   * stream is read as chunks.
   */
  private boolean mIsEncapsulated = false;
  private boolean mIsStopped = false;

  public StreamDvmReader(StreamDvmConnection dvmConnection, BufferedInputStream inputStream) {
    Log.v("public StreamDvmReader(dvmConnection='", dvmConnection, "', inputStream='", inputStream, "')");
    mDvmConnection = dvmConnection;
    mInputStream = new DataInputStream(inputStream);
  }

  /**
   * The charset check runs on the calling thread, so an unsupported encoding throws here and no
   * reader thread is created.
   */
  public void start() {
    Log.v("public void start()");
    Log.d("[STREAM-DEBUG] Starting the stream dvm reader thread");
    if (!Charset.isSupported(StreamDvmConnection.getEncoding())) {
      throw new UnsupportedCharsetException(StreamDvmConnection.getEncoding());
    }
    new Thread(this, "StreamDvmReader").start();
  }

  /**
   * Installing a Handler at once flushes every message queued before it, in order.
   */
  public void setHandler(Handler handler) {
    Log.v("public void setHandler(handler='", handler, "')");
    synchronized (mHandlerLock) {
      mApplicationHandler = handler;
      tryDispatchEvents();
    }
  }

  /**
   * Blocks until it has a Message to return, consuming chunks that yield none: PING, file
   * transfer, or AUI data without a newline.
   */
  private Message readEncapsulatedPacket() throws IOException {
    Log.v("private Message readEncapsulatedPacket()");
    while (true) {
      DvmChunk chunk = readChunk();
      switch (chunk.mType) {
        case AUI:
          int start = 0;
          Message last = null;
          // Example: with nothing pending, chunk "a\nb\nc" keeps "a\n" as last, then posts "a\n"
          // plus a 1002 and keeps "b\n", then buffers "c"; "b\n" is returned, and a later chunk
          // "d\n" completes the line "cd\n".
          while (start < chunk.mData.length) {
            int nextNewLine = -1;
            for (int i = start; i < chunk.mData.length; i++) {
              if (chunk.mData[i] == '\n') {
                nextNewLine = i;
                break;
              }
            }
            if (nextNewLine >= 0) {
              int length = nextNewLine - start + 1;
              Message msg;
              if (mAuiDataBuffer.size() == 0) {
                // No partial line is pending, so the line is decoded straight from the chunk
                // bytes, newline included.
                String aui = new String(chunk.mData, start, length, AbstractDvmConnection.getEncoding());
                msg = Message.obtain(null, DvmChunk.Type.AUI.getByte(), aui);
              } else {
                mAuiDataBuffer.write(chunk.mData, start, length);
                msg = Message.obtain(null, DvmChunk.Type.AUI.getByte(), mAuiDataBuffer.toString(AbstractDvmConnection.getEncoding()));
                mAuiDataBuffer.reset();
              }
              Log.d(msg.obj);
              if (DebugService.isRunning()) {
                DebugService.getInstance().appendLog((String) msg.obj);
              }
              // Each line but the last is posted here with its own 1002; the last is returned so
              // run() posts it followed by its 1002, giving every AUI line one following 1002.
              if (last != null) {
                postEvent(last);
                // 1002: AUI processed
                postEvent(Message.obtain(null, 1002));
              }
              last = msg;
              start = nextNewLine + 1;
              continue;
            } else {
              // No end of line yet: keep the partial order until the next chunk
              mAuiDataBuffer.write(chunk.mData, start, chunk.mData.length - start);
            }
            start = chunk.mData.length;
          }
          // When the chunk held no complete line, break only leaves the switch and the outer loop
          // reads the next chunk.
          if (last != null) {
            return last;
          }
          break;
        case FILE_TRANSFER:
          // Payload layout: one FileTransfer type byte, a four-byte big-endian transfer id, then
          // the rest of the buffer, passed on positioned just after those five bytes.
          ByteBuffer buffer = ByteBuffer.wrap(chunk.mData);
          FileTransfer.Type type = FileTransfer.Type.fromByte(buffer.get());
          int fileTransferId = buffer.getInt();
          mDvmConnection.doFileTransfer(fileTransferId).process(type, buffer);
          break;
        case PING:
          continue;
        // Any other chunk type becomes a payload-less Message whose what is the type byte.
        default:
          return Message.obtain(null, chunk.mType.getByte());
      }
    }
  }

  /**
   * Wire format: int chunkLength, int dataLength, one type byte, then chunkLength payload bytes.
   * The array is sized dataLength, which must be at least chunkLength, and only its first
   * chunkLength bytes are filled. The loop repeats while reads return data and fewer than
   * chunkLength bytes are in, e.g. a 10-byte payload arriving as 6 then 4 bytes takes two reads;
   * readInt and readByte throw EOFException at end of stream.
   */
  private DvmChunk readChunk() throws IOException {
    Log.v("private DvmChunk readChunk()");
    DvmChunk chunk = new DvmChunk();
    int chunkLength = -1, dataLength = -1, offset = 0, read = -1;
    do {
      if (chunkLength == -1) {
        chunkLength = mInputStream.readInt();
        if (chunkLength < 0) {
          throw new IOException("Invalid chunk length: " + chunkLength);
        }
      }
      if (dataLength == -1) {
        dataLength = mInputStream.readInt();
        if (dataLength < 0 || chunkLength > dataLength) {
          throw new IOException("Invalid chunk data length: " + dataLength + " for chunk length: " + chunkLength);
        }
        chunk.mData = new byte[dataLength];
      }
      if (chunk.mType == DvmChunk.Type.UNKNOWN)
        chunk.mType = DvmChunk.Type.fromByte(mInputStream.readByte());
      read = mInputStream.read(chunk.mData, offset, chunkLength - offset);
      offset += read;
    } while (chunkLength == -1 || chunk.mType == null || read > 0 && offset < chunkLength);
    return chunk;
  }

  /**
   * Reads one byte at a time up to and including '\n', turning each byte into one char without
   * charset decoding.
   */
  private RawData readRawString() throws IOException {
    Log.v("private String readRawString()");
    final StringBuilder buffer = new StringBuilder();
    byte c;
    do {
      c = mInputStream.readByte();
      buffer.append((char) c);
    } while (c != '\n');

    if (DebugService.isRunning()) {
      DebugService.getInstance().appendLog(buffer.toString());
    }

    String content = buffer.toString();
    Type type = Type.fromValue(content);
    return new RawData(type, content);
  }

  /**
   * Loops until an IOException: each pass reads one raw line or one encapsulated packet, posts
   * what it produced, then posts a 1002.
   */
  public void run() {
    RawData rawData;
    try {
      do {
        if (mIsEncapsulated) {
          postEvent(readEncapsulatedPacket());
        } else {
          rawData = readRawString();
          Log.d("[STREAM-DEBUG] Got raw data ", rawData.getType().name());
          switch (rawData.getType()) {
            case META_FILE_TRANSFER:
              // From here on every read is a chunk, and the connection records the switch before
              // bootstrap processing is queued.
              mIsEncapsulated = true;
              Log.d("[STREAM-DEBUG] Enabling encapsulation after meta filetransfer");
              mDvmConnection.setClientMetaIsEncapsulated(true);

              Log.d("[STREAM-DEBUG] Processing bootstrap after meta filetransfer");
              // 1001: process bootstraps
              postEvent(Message.obtain(mApplicationHandler, 1001));
              break;

            case META:
              Log.d("[STREAM-DEBUG] Parse VM meta");
              mDvmConnection.parseVMMeta(rawData.getData());

              // Only a universal rendering on a RemoteDvmConnection stays in raw mode, answering
              // with writeMetaFileTransfer; the break there leaves just this inner switch, so the
              // meta is still posted below. Every other case switches to chunk mode at once.
              switch (mDvmConnection.getRendering().getType()) {
                case UNIVERSAL:
                  if (mDvmConnection instanceof RemoteDvmConnection) {
                    // Remote mode on all Universal app.
                    Log.d("[STREAM-DEBUG] Enabled meta filetransfer as connection is a remote dvm connection and rendering is universal");
                    mDvmConnection.writeMetaFileTransfer();
                    break;
                  }
                  // falls through
                default:
                  mIsEncapsulated = true;
                  Log.d("[STREAM-DEBUG] Enabling encapsulation");
                  Log.d("[STREAM-DEBUG] Processing bootstrap after writing the client meta info");
                  postEvent(Message.obtain(mApplicationHandler, 1001));
              }

              Log.d("[STREAM-DEBUG] Notify application meta has been received");
              postEvent(Message.obtain(mApplicationHandler, DvmChunk.Type.AUI.getByte(), rawData.getData()));
              mDvmConnection.onVMMetaReceived();
              break;

            case UNKNOWN:
              break;
            default:
              break;
          }
        }

        // 1002: AUI processed
        postEvent(Message.obtain(null, 1002));

      } while (true);
    } catch (IOException e) {
      // End of stream, a malformed chunk header or stop() closing the stream all end up here;
      // postEvent drops the CLOSE message if stop() already ran, and the connection is closed
      // either way.
      postEvent(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
      mDvmConnection.close();
    }

    Log.d("DVM reader thread stopped");
  }

  /**
   * Sends queued messages head first; with no Handler yet they stay queued. Re-entering
   * mHandlerLock from postEvent or setHandler works because Java monitors are reentrant.
   */
  private void tryDispatchEvents() {
    Log.v("private void tryDispatchEvents()");
    synchronized (mHandlerLock) {
      if (mApplicationHandler != null) {
        while (!mPendingData.isEmpty()) {
          try {
            mApplicationHandler.sendMessage(mPendingData.pop());
          } catch (NoSuchElementException nsee) {
            Log.w("[STREAM-DEBUG] - No element in the pending list of orders");
          }
        }
      }
    }
  }

  private void postEvent(Message msg) {
    Log.v("public void postEvent(msg='", msg, "')");
    synchronized (mHandlerLock) {
      // After stop() messages are discarded instead of queued.
      if (!mIsStopped) {
        mPendingData.add(msg);
        tryDispatchEvents();
      }
    }
  }

  /**
   * Clears undelivered messages and blocks further posting before closing the stream, so a read
   * failure that follows in run() delivers no CLOSE message.
   */
  public void stop() {
    Log.v("public void stop()");
    Log.d("Stop dvm reader thread");
    synchronized (mHandlerLock) {
      mPendingData.clear();
      mIsStopped = true;
    }
    try {
      mInputStream.close();
    } catch (IOException e) {
      Log.d(e);
    }
  }
}
