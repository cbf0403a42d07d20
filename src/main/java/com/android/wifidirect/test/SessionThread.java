/*
 * Receives files from a peer over an ObexTransport with a line-based command exchange, storing
 * progress and results in the WifiShare content provider and reporting them to a Handler. start()
 * launches a ClientThread whose run() loop answers each CONNECTED command: it asks for the path,
 * file count, MIME type and sender name, checks the type, inserts a share record, waits for
 * unblock(), then streams the bytes into the output stream supplied through setFileInfo(). mInfo
 * and mFileInfo are read after the wait ends, so setFileInfo() has to come before unblock().
 * stop() closes the transport, interrupts and joins the thread, and only then closes the readers
 * and writers it created.
 */
package com.android.wifidirect.test;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class SessionThread {
	/**
	 * Worker that runs the receive loop; replaced on each start() and cleared by stop() after a
	 * successful join.
	 */
	private ClientThread mThread = null;
	private final String TAG = "<==>tsjWFD SessionThread";
	private static final boolean D = true;
	private static final boolean V = true;

	/**
	 * Command writer and reader over the transport, created in run() and closed in stop() after
	 * the thread has exited.
	 */
	private PrintWriter out = null; // for output
	private BufferedReader in = null; // for input
	private Handler mCallback;
	private Context mContext;

	private Uri mContentUri;
	private File mSaveFilePath;

	private ObexTransport mTransport;// used to open the connection and transport the data

	/**
	 * Raw transport stream for file bytes, opened on the first download() and reused for later
	 * files in the same session.
	 */
	private InputStream mInStream = null;
	static private int fileSendNum = 0;
	private int fileNum = 0;// Number of files announced by the sender.
	/**
	 * Byte count of the most recent read in download(); 0 or negative ends that download with 490.
	 */
	private int mBytesRead;

	/**
	 * Flag to cancel transfer
	 */
	private boolean bCancel = false;

	/**
	 * File info for incoming file
	 */
	private WifiOppReceiveFileInfo mFileInfo = null;

	/**
	 * Local shareinfo
	 */
	private WifiOppShareInfo mInfo = null;

	/**
	 * Receive file number
	 */
	private int mFileRecNum = 0;

	/**
	 * Full wake lock swapped for the partial one while waiting for the user's answer in
	 * waitingForConfirm().
	 */
	private PowerManager.WakeLock mWakeLock;
	private PowerManager.WakeLock mPartialWakeLock;

	/**
	 * Set by stop(); both the command loop and the byte loop test it before each read.
	 */
	private boolean mStop = false;

	// Cleared by unblock() once the incoming transfer has been answered.
	private boolean mServerBlocking = true;

	public SessionThread(ObexTransport transport, Context context,
			PowerManager.WakeLock wakeL, PowerManager.WakeLock partialWL) {
		// Only stores the collaborators; no stream is opened until run() executes on the new
		// thread.
		mTransport = transport;
		mContext = context;
		mWakeLock = wakeL;
		mPartialWakeLock = partialWL;
		if (V)
			Log.v(TAG, "<==> SessionThread created! this=" + this);
	}

	public void start() {
		if (D)
			Log.d(TAG, "SessionThread Start!");

		// A new thread starts with no stop request pending.
		mStop = false;
		// Each call builds a fresh ClientThread, so its per-session fields (timestamps, mAccepted,
		// share id) start over.
		mThread = new ClientThread();
		mThread.start();
	}

	public synchronized void stop() {

		if (V)
			Log.v(TAG, "stop: SessionThread stop");
		// run() and download() check mStop between reads, and closing the transport ends a read
		// that is blocked on it. join() waits for the thread to exit before the streams are
		// closed below.
		mStop = true;
		try {
			if (mThread != null) {
				try {
					// Closing the transport first makes a read that is blocked on it fail, so the
					// thread can leave its loop and join() can return.
					mTransport.close();
				} catch (IOException e) {
					Log.e(TAG, "stop: Error when closing the transport e=" + e);
				}
				if (mThread != null) {
					mThread.interrupt();
				}
				if (V)
					Log.v(TAG, "stop: before join");
				// join() has no timeout, so stop() blocks until run() returns.
				mThread.join();
				if (V)
					Log.v(TAG, "stop: after join");
				mThread = null;
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "stop: Interrupted waiting for thread to join e=" + e);
			e.printStackTrace();
		}
		try {
			if (in != null) {
				in.close();
				in = null;
			}
			if (out != null) {
				out.close();
				out = null;
			}
			if (mInStream != null) {
				mInStream.close();
				mInStream = null;
			}
		} catch (IOException e) {
			Log.e(TAG, "stop: Error when closing in/out e=" + e);
		}
	}

	/**
	 * To receive file info: only used in receive logic
	 */
	public void setFileInfo(WifiOppReceiveFileInfo fileInfo,
			WifiOppShareInfo info) {
		if (D)
			Log.d(TAG, "setFileInfo");
		if (D)
			Log.d(TAG, "fileInfoFileName=" + fileInfo.mFileName);
		// Stored for the worker thread: mInfo.mId names the share row to update and mFileInfo
		// supplies the target file name, length, output stream and a preset status.
		mFileInfo = fileInfo;
		mInfo = info;
	}

	/**
	 * Used to update the UI.
	 */
	public void setHandler(Handler handler) {
		if (D)
			Log.d(TAG, "setHandler! handler=" + handler);
		// The handler receives message 0 on completion, 1 on disconnect, 2 on failure, 3 on
		// rejection and 4 as a delayed timeout notice.
		mCallback = handler;
	}

	/**
	 * Interrupting during waitingForConfirm() ends the wait without unblock(); run() then acts on
	 * whatever mInfo.mConfirm holds.
	 */
	public void interrupt() {
		if (mThread != null) {
			mThread.interrupt();
		}
	}

	public void unblock() {
		if (D)
			Log.d(TAG, "unblock! begin");
		// No notify is issued; the wait loop polls this flag once a second. Because it stays false
		// until the next wait, the next file's receiveFileInfo() records it as auto confirmed
		// without a broadcast.
		mServerBlocking = false;
	}

	/**
	 * The thread that accepts an incoming connection.
	 */
	private class ClientThread extends Thread {
		/**
		 * File name without its directory part, used as the share record's hint and in log lines.
		 */
		private String mFilename = null;
		private String mimeType;
		private String mStrUris;
		private String mSenderName;

		private static final int nTimeOut = 20000;

		private boolean IS_USE_AUTOCONFIRMED = false;

		// 5: confirmation pending
		private int mAccepted = 5;
		/**
		 * The time at which we entered the last state; used for timeouts
		 */
		private long mTimestamp;
		/**
		 * Timing marks used only for the receive report logged after a successful download.
		 */
		private long mTimestampNoConfirm;
		private long mTimestampIncludingConfirm;
		private long mTimestampEnd;
		/**
		 * Row id of the share record inserted by receiveFileInfo(), compared with mInfo.mId after
		 * confirmation.
		 */
		private int mLocalShareInfoId;

		boolean mTimeoutMsgSent = false;

		public ClientThread() {
			// Taken once per thread, so every share record inserted during this session carries
			// the same timestamp.
			mTimestamp = System.currentTimeMillis();
		}

		/**
		 * 主要包含了FTP命令和响应码的处理过程。 downlaod下载文件的过程也在这里。 用于更新UI部分的进度值。
		 */
		public void run() {
			String functionName = "run: ";
			// Host and port are used only in log messages; the connection itself comes from
			// mTransport.
			String selectedServer = WifiTransferMgr.getHostIp();
			int selectedPort = 7982;
			boolean bTimeoutMsgSent = false;
			int statusRun = 200;

			Log.d(TAG, functionName + "SessionThread started mContext="
					+ mContext + "; mInfo=" + mInfo + ";");

			// If opening either stream fails, the outer catch reports 496 and the thread ends
			// without entering the loop.
			try {
				in = new BufferedReader(new InputStreamReader(
						mTransport.openInputStream()), Constants.bufferReader);
				out = new PrintWriter(mTransport.openOutputStream(), true); // true: auto-flush

				while (!mStop) {
					if (V)
						Log.v(TAG, functionName + "45 sBegin Read");

					// Reset on each round so the check at the end of the loop sees only this
					// round's failure.
					statusRun = 200;
					mTimestampIncludingConfirm = System.currentTimeMillis();
					try {
						// Message 4 is MSG_CONNECT_TIMEOUT
						if (mCallback != null && !bTimeoutMsgSent) {
							if (V)
								Log.v(TAG, functionName
										+ "send MSG_CONNECT_TIMEOUT");
							// Posted once and removed as soon as a line arrives, so message 4
							// reaches the handler only if the peer stays silent for 50 seconds.
							mCallback.sendMessageDelayed(
									mCallback.obtainMessage(4), 50000L);
							bTimeoutMsgSent = true;
						}

						String line = in.readLine();
						if (V)
							Log.v(TAG, functionName + "input Line:" + line);

						// readLine() returns null once the peer has closed the stream, and this is
						// reported as 496 and ends the session.
						if (line == null) {
							Log.e(TAG,
									functionName
											+ "input Line == null; stop this transfer!");
							statusRun = 496;
							handleRunException(statusRun);
							break;
						}

						// Remove timeout message since we have received a reply
						// for this connection
						if (mCallback != null) {
							if (V)
								Log.v(TAG, functionName
										+ "remove MSG_CONNECT_TIMEOUT");
							mCallback.removeMessages(4);
							bTimeoutMsgSent = false;
						}

						// A disconnect sends message 1 with the current share info and ends the
						// loop without changing any share status.
						if (line.compareTo(Constants.FTP_COMMAND_DISCONNECT) == 0) {
							if (V)
								Log.v(TAG, functionName
										+ "disconnected!  mCallback="
										+ mCallback);
							// send msg
							if (mCallback != null) {
								Message msg = Message.obtain(mCallback);
								msg.what = 1;
								msg.obj = mInfo;
								msg.sendToTarget();
							}
							break;
						} else if (line
								.compareTo(Constants.FTP_COMMAND_CONNECTED) == 0) {
							if (V)
								Log.v(TAG, functionName + "Connected to: "
										+ selectedServer);
							// After LIST the sender must answer with four lines in this order:
							// path, file count, MIME type, sender name. A count that doesn't parse as
							// an int ends this round with 497.
							out.println(Constants.FTP_COMMAND_LIST);
							mStrUris = in.readLine();
							if (V)
								Log.v(TAG, functionName + "got  filename:"
										+ mStrUris);
							fileNum = Integer.parseInt(in.readLine());
							if (V)
								Log.v(TAG, functionName + "got  fileNum:"
										+ fileNum);
							mimeType = in.readLine();
							mSenderName = in.readLine();
							if (V)
								Log.v(TAG, functionName + "got  mimeType:"
										+ mimeType + ";mSenderName="
										+ mSenderName);

							// On success this also replaces mimeType with the lowercased type
							// chosen by generateMimeType().
							statusRun = isMimeTypeAcceptable(mStrUris, mimeType);

							// Failures reported here use continue, which skips the check at the
							// end of the loop so each failure is reported once.
							if (200 != statusRun) {
								out.println(Constants.FTP_COMMAND_MIMETYPE_ERROR);
								handleRunException(statusRun);
								continue;
							}

							statusRun = receiveFileInfo();
							if (200 != statusRun) {

								if (V)
									Log.e(TAG, functionName
											+ "break! bp1 statusRun="
											+ statusRun);
								handleRunException(statusRun);

								continue;
							}

							// Blocks until unblock(), an interrupt, or the flag was already
							// cleared; the user's answer is then read from mInfo.mConfirm.
							waitingForConfirm();
							if (V)
								mTimestampNoConfirm = System.currentTimeMillis();
							if (V)
								Log.v(TAG, functionName + "mInfo=" + mInfo);
							// A mismatch is only logged; the transfer goes on using mInfo.
							if (mInfo.mId != mLocalShareInfoId) {
								Log.e(TAG, functionName + "Unexpected error!");
							}
							mAccepted = mInfo.mConfirm;
							if (V)
								Log.v(TAG, functionName
										+ "after confirm: userAccepted="
										+ mAccepted);

							// 1: confirmed, 2: auto confirmed
							if (mAccepted == 2 || mAccepted == 1) {
								statusRun = download();
								if (200 != statusRun) {
									Log.e(TAG, functionName
											+ "break! bp2 statusRun="
											+ statusRun);
									// For 492–494 and 500, and for any other non-200 status except
									// 490, the peer gets FILEERROR followed by the status and the
									// loop waits for the next command.
									if (statusRun >= 492 && statusRun <= 494
											|| statusRun == 500) {
										out.println(Constants.FTP_COMMAND_FILEERROR);
										out.println(statusRun);
										handleDownloadException(statusRun);
										continue;
									}
									if (490 == statusRun) {
										Log.e(TAG, functionName
												+ "break! bp3 User cancel the transfer.");
										handleDownloadException(statusRun);
										// 490 from download() ends the thread here, without
										// telling the peer and without the final log line.
										return;
									}
									out.println(Constants.FTP_COMMAND_FILEERROR);
									out.println(statusRun);
									handleDownloadException(statusRun);
									continue;
								}

								// FINISH tells the peer this file arrived completely; the loop
								// then reads the next command.
								out.println(Constants.FTP_COMMAND_FINISH);
								if (V)
									Log.v(TAG, functionName
											+ "afer downlaod! ");
								if (V)
									mTimestampEnd = System
											.currentTimeMillis();

								if (V) {
									long resumeTime = mTimestampEnd
											- mTimestampIncludingConfirm;
									// Size in MiB for the log. resumeTime / 1000 is long division,
									// so 2500 ms counts as 2 s and a 5 MiB file logs 2.5 M/s.
									float fSize = mFileInfo.mLength / (1024 * 1024.0F);
									float fSpeed = fSize / (resumeTime / 1000);
									Log.w(TAG, functionName
											+ "Receive report: fileName="
											+ mFileInfo.mFileName + ";size="
											+ fSize + "M");
									Log.w(TAG,
											functionName
													+ "Receive time with confirmation: resumeTime="
													+ resumeTime + "ms; speed="
													+ fSpeed + "M/s");
									resumeTime = mTimestampEnd
											- mTimestampNoConfirm;
									fSpeed = fSize / (resumeTime / 1000);
									Log.w(TAG,
											functionName
													+ "Receive time without confirmation: resumeTime="
													+ resumeTime + "ms; speed="
													+ fSpeed + "M/s");
								}

							} else if (mAccepted == 3 || mAccepted == 4) {
								// 3: denied, 4: timed out
								if (V)
									Log.v(TAG, functionName
											+ "Rejected incoming request");
								out.println(Constants.FTP_COMMAND_REJECT);
								// The partly created file is closed and deleted before the share
								// is marked 490 and message 3 is sent.
								if (mFileInfo.mFileName != null) {
									try {
										mFileInfo.mOutputStream.close();
									} catch (IOException e) {
										Log.e(TAG, functionName
												+ "error close file stream");
									}
									File f = new File(mFileInfo.mFileName);
									f.delete();
								}
								// statusRun stays 490 after this branch, so the check at the end
								// of the loop also reports it through handleRunException().
								statusRun = 490;
								Constants.wifiupdateShareStatus(mContext,
										mInfo.mId, statusRun);
								Message msg = Message.obtain(mCallback);
								msg.what = 3;
								mInfo.mStatus = statusRun;
								msg.obj = mInfo;
								msg.sendToTarget();
							}

						} else {
							// Any other command is answered with nothing; 496 is reported at the
							// end of the loop and reading continues.
							Log.e(TAG, functionName + "Cannot connect to: "
									+ selectedServer + " : " + selectedPort);
							statusRun = 496;
						}
					} catch (IOException e) {
						Log.e(TAG, functionName + "While() IOException ...e="
								+ e);
						// Every later read of a broken stream fails too, so the session ends.
						statusRun = 497;
						// Every later read of a broken stream fails too, so the session ends.
						handleRunException(statusRun);
						break;
					} catch (NullPointerException e) {
						Log.e(TAG, functionName
								+ "While() NullPointerException ...e=" + e);
						e.printStackTrace();
						statusRun = 497;
					} catch (NumberFormatException e) {
						Log.e(TAG, functionName
								+ "While() NumberFormatException ...e=" + e);
						statusRun = 497;
					}

					if (200 != statusRun) {
						handleRunException(statusRun);
					}

				}// while
			} catch (IOException e) {
				Log.e(TAG, functionName + "Run IOException e=" + e);
				e.printStackTrace();
				statusRun = 496;
				handleRunException(statusRun);
			}

			Log.d(TAG, functionName + "<==>tsj the End of Run!");
		}

		/**
		 * This function check whether the file mimetype is acceptable or not
		 */
		private int isMimeTypeAcceptable(String filename, String mimeT) {
			// Returns 200 and stores the chosen type in mimeType when it matches the accepted
			// list; otherwise returns 406 and leaves mimeType unchanged.
			int nRet = 406;

			String tmpMT = generateMimeType(filename, mimeT);
			if (tmpMT != null
					&& Constants.mimeTypeMatches(tmpMT,
							Constants.ACCEPTABLE_SHARE_INBOUND_TYPES)) {
				mimeType = tmpMT;
				nRet = 200;
			} else {
				Log.e(TAG,
						"isMimeTypeAcceptable: mimeType is null or in unacceptable list, reject the transfer");
				nRet = 406;
			}

			return nRet;
		}

		private String generateMimeType(String filename, String mimeT) {
			String tempMimeT = null;
			// The extension is taken after the last dot of the whole path; with no dot the result
			// is null, which isMimeTypeAcceptable() rejects with 406.
			int dotIndex = filename.lastIndexOf(".");
			if (dotIndex < 0) {
				Log.e(TAG,
						"generateMimeType: There is no file extension, reject the transfer");
			} else {
				String extension = filename.substring(dotIndex + 1)
						.toLowerCase();
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String type = map.getMimeTypeFromExtension(extension);
				Log.v(TAG, "generateMimeType: Mimetype guessed from extension "
						+ extension + " is " + type);
				// The platform's guess wins over the sender's type; for "photo.JPG" the extension
				// "jpg" is looked up, and only an unknown extension falls back to mimeT.
				if (type != null) {
					tempMimeT = type;
				} else {
					Log.w(TAG,
							"generateMimeType: Can't get mimetype, reject the transfer");
					tempMimeT = mimeT;
				}
				if (tempMimeT != null) {
					tempMimeT = tempMimeT.toLowerCase();
				}
			}
			return tempMimeT;
		}

		private void waitingForConfirm() {
			String functionName = "waitingForConfirm: ";
			if (V)
				Log.v(TAG, functionName + "mServerBlocking ="
						+ mServerBlocking);

			// wait(1000) releases this ClientThread's monitor while sleeping, and the loop
			// re-checks the flag after each second.
			synchronized (this) {
				// Server unblock when timeout/confirm received

				if (mWakeLock.isHeld()) {
					mPartialWakeLock.acquire();
					mWakeLock.release();
				}

				if (V)
					Log.v(TAG, functionName + "bp2 mServerBlocking ="
							+ mServerBlocking);
				// Set here, so an unblock() that arrived before this point is overwritten and the
				// wait still begins.
				mServerBlocking = true;
				try {
					while (mServerBlocking) {
						wait(1000);
						// Message 4 is posted at most once per thread, because mTimeoutMsgSent is
						// set here and not cleared in this class.
						if (mCallback != null && !mTimeoutMsgSent) {
							mCallback.sendMessageDelayed(
									mCallback.obtainMessage(4), 50000L);
							mTimeoutMsgSent = true;

							if (V)
								Log.v(TAG, functionName
										+ "MSG_CONNECT_TIMEOUT sent");
						}
					}
				} catch (InterruptedException e) {
					if (V)
						Log.v(TAG, functionName + "Interrupted in onPut blocking");
				}
			}

			if (V)
				Log.d(TAG, functionName + "Server unblocked mCallback="
						+ mCallback);
			synchronized (this) {
				// Remove timeout message since we have received confirmation
				if (mCallback != null && mTimeoutMsgSent) {
					if (V)
						Log.v(TAG, functionName + "remove MSG_CONNECT_TIMEOUT ");
					mCallback.removeMessages(4);
				}
			}

		}

		/**
		 * Requests the file, reads its size and inserts the share record.
		 */
		private int receiveFileInfo() {
			ContentValues updateValues;
			boolean isConnected = true;
			int statusRecFI = 200;
			String functionName = "receiveFileInfo: ";

			if (isConnected) {
				updateValues = new ContentValues();
				try {
					if (D)
						Log.d(TAG, functionName + "mStrUris : " + mStrUris
								+ "; mFileRecNum=" + mFileRecNum);
					String fullpath = mStrUris;

					// The peer must answer DOWNLOAD with READY; any other line skips the insert
					// and this method still returns 200. A null line throws and gives 491.
					out.println(Constants.FTP_COMMAND_DOWNLOAD);

					String line = in.readLine();
					if (D)
						Log.d(TAG, functionName + "line= " + line);

					if (line
							.compareTo(Constants.FTP_COMMAND_READY) == 0) {
						if (D)
							Log.d(TAG, functionName + "fullpath filename :"
									+ fullpath);
						// The requested path is sent back, and the peer answers with the file size
						// in bytes.
						out.println(fullpath);
						mFilename = lastPathComponent(fullpath);
						if (D)
							Log.d(TAG, functionName + "only filename :"
									+ mFilename);

						// A size that is not a number throws NumberFormatException, which run()
						// turns into 497.
						long totalBytes = Long.parseLong(in.readLine());
						if (D)
							Log.d(TAG, functionName + "totalBytes: "
									+ totalBytes);

						updateValues.put("hint", mFilename);
						updateValues.put("total_bytes", totalBytes);
						updateValues.put("mimetype", mimeType);
						updateValues.put("direction", 1);
						updateValues.put("timestamp", mTimestamp);
						updateValues.put("devicename", mSenderName);

						// TCP transports get "wifi" as destination; other transports get a fixed
						// address string.
						if (mTransport instanceof WifiOppTcpTransport) {
							updateValues.put("destination", "wifi");
						} else {
							updateValues.put("destination",
									"FF:FF:FF:00:00:00");
						}

						boolean needConfirm = true;
						if (D)
							Log.v(TAG, functionName
									+ "If set WifiShare.USER_CONFIRMATION!");

						if (!mServerBlocking) {
							if (V)
								Log.v(TAG, functionName
										+ "mServerBlocking == false;"
										+ " Not first file. just set it auto accept it!");
							// 2: auto confirmed
							updateValues.put("confirm", 2);
							needConfirm = false;
						}

						// Only a share that needs confirmation triggers the incoming-file
						// broadcast to WifiOppReceiver.
						if (needConfirm) {
							Intent intent = new Intent(
									"android.wififtp.intent.action.INCOMING_FILE_NOTIFICATION");

							intent.setClassName("com.android.wifidirect.test",
									WifiOppReceiver.class.getName());
							mContext.sendBroadcast(intent);
						}

						mContentUri = mContext
								.getContentResolver()
								.insert(WifiShare.CONTENT_URI,
										updateValues);

						mLocalShareInfoId = Integer.parseInt(mContentUri
								.getPathSegments().get(1));
						if (V)
							Log.v(TAG, functionName + "insert contentUri: "
									+ mContentUri + ";mLocalShareInfoId = "
									+ mLocalShareInfoId);

						if (IS_USE_AUTOCONFIRMED == true) {
						}
						if (D)
							Log.d(TAG, functionName + "contentUri = "
									+ mContentUri);
					}

				}

				catch (IOException e) {
					Log.e(TAG, functionName
							+ "IOException occured to download the file: "
							+ mFilename);
					e.printStackTrace();
					statusRecFI = 496;
				} catch (NullPointerException e) {
					Log.e(TAG, functionName
							+ "NullPointerException occured to download the file: "
							+ mFilename);
					e.printStackTrace();
					statusRecFI = 491;
				}
			}

			return statusRecFI;
		}

		private String lastPathComponent(String path) {
			// Handles both separators; "/sdcard/b.png" and "C:\x\a.txt" give "b.png" and "a.txt",
			// and a path with neither returns unchanged.
			int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
			return path.substring(sep + 1);
		}

		private int download() {
			long totalBytesRead = 0;
			long current = 0;
			long offset = 0;
			long totalBytes;
			ContentValues updateValues;

			boolean isConnected = true;
			int statusDownload = 200;
			String functionName = "download: ";

			FileOutputStream outFile = null;
			// Block size per read, shrunk for the last block so no bytes past the file end are
			// requested.
			current = Constants.OutputDataSize;
			updateValues = new ContentValues();

			// Mark the share as running (192)
			mContentUri = Uri.parse(WifiShare.CONTENT_URI + "/"
					+ mInfo.mId);
			// Records the target path along with the running status before any bytes are read.
			updateValues.put("_data", mFileInfo.mFileName);
			updateValues.put("status", 192);

			mContext.getContentResolver().update(mContentUri, updateValues,
					null, null);

			if (isConnected) {

				BufferedOutputStream outBuffer = null;
				// A value returned from inside the try keeps its status even if
				// closing the streams fails in the finally block.
				try {
					if (D)
						Log.d(TAG, functionName
								+ "begin download file. mFileInfo=:"
								+ mFileInfo);
					if (mFileInfo == null) {
						Log.e(TAG,
								functionName
										+ "<==>tsj: mFileInfo==null. unexpected!. cancel transfer!");

						statusDownload = 492;
						return statusDownload;
					}

					if (V)
						Log.v(TAG, functionName + "<==>tsj: mFileName=:"
								+ mFileInfo.mFileName);

					totalBytes = mFileInfo.mLength;
					// If File Exception error, cancel transfer
					if (mFileInfo.mFileName == null) {
						Log.e(TAG,
								functionName
										+ "<==>tsj: mFileName==null. File Error! cancel transfer!");

						// A file name of null means the receiver side could not create the file;
						// its preset status is returned and copied into mInfo.
						statusDownload = mFileInfo.mStatus;
						mInfo.mStatus = mFileInfo.mStatus;

						return statusDownload;
					}

					// Send the start offset
					out.println(offset);

					if (mInStream == null) {
						mInStream = mTransport.openInputStream();
					}

					outFile = mFileInfo.mOutputStream;
					outBuffer = new BufferedOutputStream(outFile);
					byte[] byteArray = new byte[Constants.InputDataSize];
					// Update the stored progress about every 5%.
					int filePercent = (int) (mFileInfo.mLength / (20L * current));
					int perCentCounter = 0;

					if (V)
						Log.v(TAG, functionName + "filename= " + mFilename
								+ ";filePercent =" + filePercent);

					while (totalBytesRead < totalBytes && !mStop) {
						if (current > totalBytes - totalBytesRead) {
							current = totalBytes - totalBytesRead; // Last
																	// block
																	// size.
						}
						if (mCallback != null) {
							// Posted before each read and removed after it, so message 4 fires
							// only if one read stalls for 50 seconds.
							mCallback.sendMessageDelayed(
									mCallback.obtainMessage(4), 50000L);
						}

						// A read may return fewer bytes than requested; the loop simply asks again
						// for what is left.
						mBytesRead = mInStream.read(byteArray, 0, (int) current);
						if (V)
							Log.v(TAG, functionName + "bytesRead="
									+ mBytesRead + ";current=" + current
									+ ";totalBytesRead: " + totalBytesRead
									+ ";totalBytes: " + totalBytes);
						totalBytesRead += mBytesRead;

						if (mBytesRead > 0) {
							outBuffer.write(byteArray, 0, mBytesRead);
						} else {
							if (V)
								Log.v(TAG, functionName + "cancel transfer");
							if (mCallback != null) {
								mCallback.removeMessages(4);
							}
							statusDownload = 490;
							return statusDownload;
						}

						if (mCallback != null) {
							mCallback.removeMessages(4);
						}

						perCentCounter++;
						// The last block always forces an update, so the stored current_bytes ends
						// equal to the file length.
						if (perCentCounter >= filePercent
								|| totalBytesRead == totalBytes) {
							updateValues = new ContentValues();
							updateValues.put("current_bytes",
									totalBytesRead);
							mContext.getContentResolver().update(mContentUri,
									updateValues, null, null);
							perCentCounter = 0;
						}

					}// while
					if (V)
						Log.v(TAG, functionName
								+ "after While,End of transfer: totalBytesRead: "
								+ totalBytesRead + ";totalBytes: "
								+ totalBytes + ";mStop=" + mStop);
					// Flushes buffered bytes before the completeness check, so the data reaches
					// the file stream before success is reported.
					outBuffer.flush();

					// Success writes 200 both to the row and through wifiupdateShareStatus(), then
					// sends message 0 with the share info.
					if (totalBytesRead == totalBytes) {
						mFileRecNum++;

						if (D)
							Log.d(TAG, functionName
									+ "File download completed: " + mFilename
									+ "; mFileRecNum :" + mFileRecNum);

						updateValues = new ContentValues();
						updateValues.put("status", 200);
						mContext.getContentResolver().update(mContentUri,
								updateValues, null, null);

						Constants.wifiupdateShareStatus(mContext, mInfo.mId,
								200);

						if (V)
							Log.v(TAG, functionName + "Transfer complete;mCallback="
									+ mCallback);
						if (mCallback != null) {
							Message msg = Message.obtain(mCallback);
							msg.what = 0;
							msg.obj = mInfo;
							msg.sendToTarget();
							if (D)
								Log.d(TAG,  functionName +"after send MSG_SHARE_COMPLETE message" );
						}
					} else {
						// 文件传输失败
						float percentComplete = (totalBytesRead / (float) totalBytes) * 100;
						if (V)
							Log.v(TAG, functionName
									+ "File download aborted after: "
									+ percentComplete + "%");
						// The loop ended early, which here happens only when stop() set mStop; it
						// is reported as 490 like a cancel.
						statusDownload = 490;
						return statusDownload;
					}

				}// try
				catch (IOException e) {
					Log.e(TAG, functionName
							+ "IOException occured to download the file: "
							+ mFilename);
					e.printStackTrace();
					// A broken transport gives 496 and a null reference gives 491; both fall
					// through to the finally block.
					statusDownload = 496;
				} catch (NullPointerException e) {
					Log.e(TAG, functionName
							+ "NullPointerException occured to download the file: "
							+ mFilename);
					e.printStackTrace();
					statusDownload = 491;
				} finally {
					if (V)
						Log.v(TAG, functionName + "11 finally begin");

					try {
						if (V)
							Log.v(TAG, functionName + "finally bp1");

						// Closes the buffer and then the underlying file stream; a close failure
						// changes the status only when nothing was returned from the try.
						if (outBuffer != null)
							outBuffer.close();

						if (outFile != null)
							outFile.close();
					} catch (IOException e) {
						Log.e(TAG, functionName + "Error when closing stream after send");
						statusDownload = 496;
					}
				}

			}// if connected

			return statusDownload;

		}// end of downlaod

		/**
		 * The download/share failed: update the database and notify the
		 * handler.
		 */
		private void handleRunException(int status) {
			if (V)
				Log.v(TAG, "handleRunException: mCallback =" + mCallback
						+ ";mInfo=" + mInfo + "; status=" + status);
			// Without share info no row is updated and message 2 carries null.
			if (mInfo != null)
				Constants.wifiupdateShareStatus(mContext, mInfo.mId, status);
			if (mCallback != null) {
				Message msg = Message.obtain(mCallback, 2);
				if (mInfo != null)
					mInfo.mStatus = status;
				msg.obj = mInfo;
				msg.sendToTarget();

			}
		}

		/**
		 * Same database update and message 2 as handleRunException(); run() uses this one for
		 * failures coming from download().
		 */
		private void handleDownloadException(int status) {
			if (V)
				Log.v(TAG, "handleDownloadException: mCallback =" + mCallback
						+ ";mInfo=" + mInfo + "; status=" + status);
			if (mInfo != null)
				Constants.wifiupdateShareStatus(mContext, mInfo.mId, status);
			if (mCallback != null) {
				Message msg = Message.obtain(mCallback, 2);
				if (mInfo != null)
					mInfo.mStatus = status;
				msg.obj = mInfo;
				msg.sendToTarget();

			}
		}

	}

}
