/*
 * Runs one file transfer over a StreamDvmConnection, in either direction, driven by chunks passed
 * to process. To download, download sends a GETFILE chunk. The peer answers with ACK, carrying its
 * source name or the cached flag. BODY chunks are then written to mOutputStream, and EOF closes it
 * and replies with an OK status. When the peer sends GETFILE instead, uploadFile streams a local
 * file back as ACK, BODY and EOF chunks. Outcomes handled in process or cancel go through
 * transferFinished, which records the status, notifies the listener and has the connection discard
 * this transfer by id.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class FileTransfer {
	/**
	 * An ACK payload equal to this flag, ignoring case, means the peer already has the data, so
	 * the transfer ends OK with no body.
	 */
	private static final String CACHED_FLAG = "!!__cached__!!";

	public interface OnTransferEndedListener {
		void onTransferEnded(FileTransfer ft, Status status);
	}

	public interface OnCreateOutputStreamListener {
		OutputStream createOutputStream();
	}

	public static enum Type {
		UNKNOWN((byte) 0),
		SENDFILE((byte) 1),
		GETFILE((byte) 2),
		BODY((byte) 3),
		EOF((byte) 4),
		STATUS((byte) 5),
		ACK((byte) 6);

		private final byte mByte;

		private Type(byte value) {
			this.mByte = value;
		}

		public final byte getByte() {
			return this.mByte;
		}

		/**
		 * Any byte outside 1 to 6 maps to UNKNOWN, which process only logs, so an unknown chunk
		 * never changes transfer state.
		 */
		public static Type fromByte(byte value) {
			Log.v("public Type fromByte(value='", value, "')");
			return value == SENDFILE.getByte() ? SENDFILE : (value == GETFILE.getByte() ? GETFILE : (value == BODY.getByte() ? BODY : (value == EOF.getByte() ? EOF : (value == STATUS.getByte() ? STATUS : (value == ACK.getByte() ? ACK : UNKNOWN)))));
		}
	}

	public static enum Status {
		OK(0),
		INTERRUPTED(1),
		SOCKET_ERROR(2),
		ABORTED(3),
		SOURCE_ERROR(4),
		DESTINATION_ERROR(5),
		INVALID_STATE(6),
		NOT_AVAILABLE(7);

		private final int mValue;

		private Status(int value) {
			this.mValue = value;
		}

		public final int getValue() {
			return this.mValue;
		}

		/**
		 * Linear search over all constants. An unmatched value such as 8 returns null, and the
		 * STATUS case hands that null on to transferFinished unchanged.
		 */
		public static Status fromValue(int value) {
			Log.v("public Status fromValue(value='", value, "')");
			Status[] statuses = values();
			int count = statuses.length;

			for (int i = 0; i < count; ++i) {
				Status status = statuses[i];
				if (status.getValue() == value) {
					return status;
				}
			}

			return null;
		}
	}

	//
	// Data
	//

	private final StreamDvmConnection mDvmConnection;
	private final int mId;
	private OnTransferEndedListener mOnTransferEndedListener;
	/**
	 * Local target name set by download; createOutputStream prefers it over the peer's source
	 * name.
	 */
	private String mRequestedName = null;
	private String mSourceFileName = null;
	/**
	 * Set only by createOutputStream, so it stays null for in-memory or listener-supplied streams.
	 */
	private File mTransferedFile = null;
	/**
	 * When true, ACK installs a ByteArrayOutputStream, which is what lets getMemoryBuffer cast
	 * mOutputStream.
	 */
	private boolean mInMemory = false;
	private OutputStream mOutputStream = null;
	private OnCreateOutputStreamListener mOnCreateOutputStreamListener;
	/**
	 * Stays NOT_AVAILABLE until transferFinished records an outcome.
	 */
	private Status mStatus;
	private boolean mIsCached;

	public FileTransfer(StreamDvmConnection dvmConnection, int id, OnTransferEndedListener onTransferEndedListener) {
		this.mStatus =Status.NOT_AVAILABLE;
		this.mIsCached = false;
		Log.v("public FileTransfer(dvmConnection='", dvmConnection, "', id='", id, "', listener='", onTransferEndedListener, "')");
		this.mDvmConnection = dvmConnection;
		this.mId = id;
		this.mOnTransferEndedListener = onTransferEndedListener;
	}

	public int getId() {
		return this.mId;
	}

	public String getRequestedFileName() {
		return this.mRequestedName;
	}

	public String getSourceFileName() {
		return this.mSourceFileName;
	}

	public boolean isInMemory() {
		return this.mInMemory;
	}

	public byte[] getMemoryBuffer() {
		return this.mInMemory ? ((ByteArrayOutputStream) this.mOutputStream).toByteArray() : null;
	}

	public Status getTransferEndedStatus() {
		return this.mStatus;
	}

	public boolean isCached() {
		return this.mIsCached;
	}

	/**
	 * Public so a caller can deliver the recorded status again; with no listener this does
	 * nothing.
	 */
	public void notifyTransferEndedListener() {
		Log.v("public void notifyTransferEndedListener()");
		if (this.mOnTransferEndedListener != null) {
			this.mOnTransferEndedListener.onTransferEnded(this, this.mStatus);
		}

	}

	/**
	 * Only stores the options that the later ACK handling reads, then sends the request. A null
	 * extensions becomes an empty string. On the receiving side, the GETFILE case splits it on
	 * colons, so "png:jpg" gives two entries.
	 */
	public void download(OnCreateOutputStreamListener onCreateOutputStreamListener, String requestedName, String extensions, boolean inMemory) throws UnsupportedEncodingException {
		Log.v("public void download(onCreateOutputStreamListener='", onCreateOutputStreamListener, "', requestedName='", requestedName, "', extensions='", extensions, "', inMemory='", inMemory, "')");
		this.mOnCreateOutputStreamListener = onCreateOutputStreamListener;
		this.mRequestedName = requestedName;
		this.mInMemory = inMemory;
		DvmFileTransferChunk chunk = DvmFileTransferChunk.createGetFile(this.getId(), AbstractDvmConnection.getEncoding(), this.mRequestedName, extensions != null ? extensions : "");
		this.mDvmConnection.getDvmWriter().write(chunk);
	}

	public void process(Type type, ByteBuffer buffer) {
		Log.v("public void process(type='", type, "', buffer='", buffer, "')");
		String fileName;
		String extensions;
		String[] extensionArray;
		switch (type) {
			case SENDFILE:
				// The leading int of a SENDFILE payload is read and discarded so the name that
				// follows can be decoded.
				buffer.getInt();
				this.mSourceFileName = this.readString(buffer);

				try {
					// A stream that already exists is kept, so a repeated SENDFILE does not reopen
					// or truncate the destination.
					if (this.mOutputStream == null) {
						this.mOutputStream = this.mOnCreateOutputStreamListener != null ? this.mOnCreateOutputStreamListener.createOutputStream() : this.createOutputStream();
					}

					this.write(DvmFileTransferChunk.createAck(this.getId(), AbstractDvmConnection.getEncoding(), this.mSourceFileName));
				} catch (IOException e) {
					Log.e("[VM] Unable to open the file '", this.mSourceFileName, "' for writing", e);
					this.write(DvmFileTransferChunk.createStatus(this.getId(), Status.DESTINATION_ERROR));
					this.transferFinished(Status.DESTINATION_ERROR);
				}
				break;
			case GETFILE:
				fileName = this.readString(buffer);
				extensions = this.readString(buffer);
				// "".split(":") yields one empty element, so the empty case is mapped to a
				// zero-length array instead.
				if (extensions.isEmpty()) {
					extensionArray = new String[0];
				} else {
					extensionArray = extensions.split(":");
				}

				this.uploadFile(fileName, extensionArray);
				break;
			case BODY:
				try {
					if (this.mOutputStream == null) {
						throw new IOException("Output stream isn't defined");
					}

					// Writes from the current position to the end of the backing array, ignoring
					// the limit, so the array is taken to end where the payload ends.
					this.mOutputStream.write(buffer.array(), buffer.position(), buffer.array().length - buffer.position());
				} catch (IOException e) {
					Log.e("[VM] Unable to write to the file '", this.mSourceFileName, "'", e);
					// The stream is closed before reporting DESTINATION_ERROR, so later chunks for
					// this id find no open file.
					this.closeOutputStream();
					this.write(DvmFileTransferChunk.createStatus(this.getId(), Status.DESTINATION_ERROR));
					this.transferFinished(Status.DESTINATION_ERROR);
				}
				break;
			case EOF:
				try {
					if (this.mOutputStream == null) {
						throw new IOException("Output stream isn't defined");
					}

					// OK is sent only after close succeeds, because close flushes the last
					// buffered bytes and may still fail.
					this.mOutputStream.close();
					this.write(DvmFileTransferChunk.createStatus(this.getId(), Status.OK));
					this.transferFinished(Status.OK);
				} catch (IOException e) {
					Log.e("[VM] Unable to close the file'", this.mSourceFileName, "'", e);
					this.write(DvmFileTransferChunk.createStatus(this.getId(), Status.DESTINATION_ERROR));
					this.transferFinished(Status.DESTINATION_ERROR);
				}
				break;
			case STATUS:
				Status status = Status.fromValue(buffer.getInt());
				this.transferFinished(status);
				break;
			case ACK:
				// This is the reply to a GETFILE sent by download.
				this.mSourceFileName = this.readString(buffer);
				if (this.mSourceFileName.equalsIgnoreCase(CACHED_FLAG)) {
					this.mIsCached = true;
					this.transferFinished(Status.OK);
				} else if (this.mInMemory) {
					// In-memory mode always installs a fresh buffer and ignores both any existing
					// stream and the listener.
					this.mOutputStream = new ByteArrayOutputStream();
				} else {
					try {
						if (this.mOutputStream == null) {
							this.mOutputStream = this.mOnCreateOutputStreamListener != null ? this.mOnCreateOutputStreamListener.createOutputStream() : this.createOutputStream();
						}
					} catch (IOException e) {
						Log.e("[VM] Unable to open the file '", this.mSourceFileName, "' for writing", e);
						this.write(DvmFileTransferChunk.createStatus(this.getId(), Status.DESTINATION_ERROR));
						this.transferFinished(Status.DESTINATION_ERROR);
					}
				}
				break;
			default:
				Log.e("[VM] Unknown file transfer state", type.getByte());
		}

	}

	/**
	 * Serves a peer's GETFILE request. A null stream gives SOURCE_ERROR with no ACK. Otherwise ACK
	 * goes first, then reads of up to 32768 bytes each, then EOF. For example, a 70000-byte file
	 * goes out as BODY chunks of 32768, 32768 and 4464 bytes. No local status is recorded and
	 * transferFinished is not called here.
	 */
	private void uploadFile(String path, String[] extensions) {
		Log.v("private void uploadFile(path='", path, "', extensions='", extensions, "')");

		try {
			InputStream inputStream = UriHelper.getInputStreamFromPath(this.mDvmConnection.getActivity(), path, extensions);
			if (inputStream != null) {
				try {
					this.write(DvmFileTransferChunk.createAck(this.getId(), AbstractDvmConnection.getEncoding(), path));
					int offset = 0;

					while (offset != -1) {
						// A new array is allocated for each read, so no chunk built earlier has
						// its array overwritten.
						byte[] buffer = new byte[32768];
						offset = inputStream.read(buffer);
						if (offset != -1) {
							this.write(new DvmFileTransferChunk(Type.BODY, this.getId(), buffer, 0, offset));
						}
					}

					this.write(new DvmFileTransferChunk(Type.EOF, this.getId()));
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e("[VM] Unable to close the file '", path, "'", e);
					}
				}
			} else {
				this.write(DvmFileTransferChunk.createStatus(this.getId(), Status.SOURCE_ERROR));
			}
		} catch (FileNotFoundException e) {
			Log.e("[VM] File '", path, "' not found on the disk", e);
			this.write(DvmFileTransferChunk.createStatus(this.getId(), Status.SOURCE_ERROR));
		} catch (IOException e) {
			// This also catches read failures after ACK and some BODY chunks were already sent;
			// the peer then gets SOURCE_ERROR in place of EOF.
			this.write(DvmFileTransferChunk.createStatus(this.getId(), Status.SOURCE_ERROR));
		}

	}

	/**
	 * Wire format is an int length followed by that many bytes, counting one trailing terminator.
	 * For example, length 6 decodes 5 bytes and advances 6, while length 0 gives an empty string
	 * and advances nothing.
	 */
	private String readString(ByteBuffer buffer) {
		Log.v("private String readString(buffer='", buffer, "')");
		String lResult = "";
		int len = buffer.getInt();

		try {
			// The length includes a trailing terminator that is not part of the string
			int tmp = len;
			if (len > 0) {
				tmp = len - 1;
			}

			lResult = new String(buffer.array(), buffer.position(), tmp, AbstractDvmConnection.getEncoding());
		} catch (UnsupportedEncodingException e) {
			Log.e("[VM] Unable to decode the file transfer string", e);
		}

		// The position advances by the full length even when decoding fails, so later fields in
		// the same buffer stay aligned.
		buffer.position(buffer.position() + len);
		return lResult;
	}

	private void write(DvmChunk chunk) {
		Log.v("private void write(chunk='", chunk, "')");
		this.mDvmConnection.getDvmWriter()
			.write(chunk);
	}

	/**
	 * The status is set before notifying so listeners reading getTransferEndedStatus see it;
	 * discarding comes last, after the listener has run.
	 */
	private void transferFinished(Status status) {
		Log.v("private void transferFinished(status='", status, "')");
		this.mStatus = status;
		this.notifyTransferEndedListener();
		this.mDvmConnection.discardFileTransfer(this.getId());
	}

	/**
	 * Only local cleanup happens here; no chunk is sent to the peer.
	 */
	public void cancel() {
		Log.v("public void cancel()");
		this.closeOutputStream();
		this.transferFinished(Status.ABORTED);
	}

	private void closeOutputStream() {
		if (this.mOutputStream != null) {
			try {
				this.mOutputStream.close();
			} catch (IOException e) {
				Log.e("[VM] Unable to close the file '", this.mSourceFileName, "'", e);
			}
		}
	}

	/**
	 * Backslashes become forward slashes, so "dir\\a.txt" becomes "dir/a.txt". The file is refused
	 * unless it lies under one of the writable roots. A failed mkdirs is not reported here and
	 * surfaces when FileOutputStream fails to open.
	 */
	private FileOutputStream createOutputStream() throws IOException {
		Log.v("private FileOutputStream createOutputStream()");
		String fileName = this.mRequestedName != null ? this.mRequestedName : this.mSourceFileName;
		fileName = fileName.replaceAll("\\\\", "/");
		File newFile = new File(fileName);
		this.mTransferedFile = new File(newFile.getPath());
		if (!this.isFileWritable(this.mTransferedFile)) {
			throw new IOException("File not writable in path " + this.mTransferedFile.getPath());
		} else {
			File parent = this.mTransferedFile.getParentFile();
			if (parent != null && !parent.exists() && parent.mkdirs()) {
				Log.d("[VM] Created parent directory '" + parent.getPath() + "'");
			}

			return new FileOutputStream(this.mTransferedFile);
		}
	}

	/**
	 * The four root directories that received files may be written under, built from the
	 * connection's service and id.
	 */
	private String[] getWritablePaths() {
		return new String[] {Path.getPublicAppdataCachePath(this.mDvmConnection.getConnectivityService()), Path.getPublicRootPath(this.mDvmConnection.getConnectivityService()), Path.getPrivateFglResourcesCachePath(this.mDvmConnection.getConnectivityService()), Path.getPrivateAppCacheRootPath(this.mDvmConnection.getConnectivityService(), this.mDvmConnection.getId())};
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test, so "root/../x" is rejected.
	 * An IOException for any root returns false at once, without trying the remaining roots.
	 */
	private boolean isFileWritable(File file) {
		String[] writablePaths = this.getWritablePaths();
		int count = writablePaths.length;

		for (int i = 0; i < count; ++i) {
			String path = writablePaths[i];
			File parent = new File(path);

			try {
				if (file.getCanonicalPath()
					.startsWith(parent.getCanonicalPath())) {
					return true;
				}
			} catch (IOException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Null unless a file-backed stream was created by createOutputStream.
	 */
	public File getTransferedFile() {
		return this.mTransferedFile;
	}

	/**
	 * Returns the same field as getTransferEndedStatus.
	 */
	public Status getStatus() {
		return this.mStatus;
	}
}
