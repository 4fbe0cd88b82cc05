/*
 * Drives one request at a time and owns the connection it runs on. process is called repeatedly
 * and checks whether the current task has finished, failed or timed out. It then reports the
 * outcome to the listener and closes the connection when needed; otherwise it may start nextTask
 * on its own thread. Tasks call prepareConnection to open an HTTP connection for each request or
 * to reuse one socket, then fetch the cached streams. setState switches the static current address
 * between the primary and redirect servers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TunnelConnector implements Runnable {

	private static int counter = 0;
	public static int activeCount = 0;
	public static int totalCount = 0;
	/** The game session id of the last panel-state record. */
	public static int sessionId;

	// the proxy of network mode 0; the setting unnamed.proxy (host:port) points it elsewhere
	private String serverAddress = System.getProperty("unnamed.proxy", "10.0.0.172:80");
	boolean paused;
	public HttpTask nextTask;

	private Transport connection;
	private HttpTask currentTask;

	private TunnelListener listener;
	private long startTime;

	public short sendWindow = 90;
	public short recvWindow = 90;
	public boolean enabled = true;
	public HttpTask lastTask;
	public int idleTimeout;
	public int state;

	private InputStream inputStream;
	private OutputStream outputStream;

	public TunnelConnector(TunnelListener poller) {
		listener = poller;
		paused = false;
		TunnelUrl config = listener.getConfig();
		PollTask.primaryUrl = config;
		// the HTTP port of modes 0 and 1; the setting unnamed.http.port points it elsewhere
		PollTask.defaultUrl = TunnelUrl.create(config.host, Integer.getInteger("unnamed.http.port", 80), "/redir.aspx", "hp=" + config.host + ":" + (config.port & 0xFFFF) + "&p=750");
		PollTask.currentUrl = PollTask.defaultUrl;
		idleTimeout = -1;
	}

	/**
	 * Sequence numbers start at 1, and all connectors share the counter.
	 */
	public static int nextSequence() {
		counter++;
		return counter;
	}

	public void pause() {
		paused = true;
	}

	/**
	 * A negative value re-applies the current state, and passing the same value returns early. In
	 * mode 2 the socket is closed so that the next task connects to the chosen address.
	 */
	public void setState(int value) {
		if (value >= 0) {
			if (state == value) {
				return;
			}
			state = value;
		}
		switch (state) {
		case 16640:
			PollTask.currentUrl = PollTask.mode == 2 ? PollTask.secondaryUrl : PollTask.redirectUrl;
			break;
		case 16896:
			PollTask.currentUrl = PollTask.mode == 2 ? PollTask.primaryUrl : PollTask.defaultUrl;
			break;
		}
		if (PollTask.mode == 2) {
			closeConnection();
		}
	}

	public void clearTasks(boolean pendingOnly) {
		if (pendingOnly) {
			currentTask = null;
		}
		nextTask = null;
	}

	/**
	 * Sets state 1 first, so run continues unless a failure below makes the state negative.
	 * Returns false only for an unknown protocol or an aborted task; other failures return true
	 * and leave the error in the task.
	 */
	public boolean prepareConnection(HttpTask task) {
		task.state = 1;
		try {
			switch (task.url.protocol) {
			case 1:
				// each request has a connection of its own; a socket an earlier mode left open goes
				closeConnection();
				if (PollTask.mode != 0) {
					// A POST sends its query as the body, so only a GET puts the query in the URL.
					String address = task.method == 1 ? task.url.toString() : task.url.getFullUrl();
					connection = (Transport) RecordTable.createConnection(address);
				} else {
					// connect through the proxy and name the real host in a header
					String address = task.method == 1 ? task.url.buildUrlWithHost(serverAddress)
							: task.url.buildUrl(serverAddress);
					connection = (Transport) RecordTable.createConnection(address);
					((HttpTransport) connection).setHeader("X-Online-Host", task.url.host + ":" + (task.url.port & 0xFFFF));
				}
				((HttpTransport) connection).setHeader("Accept", "*/*");
				((HttpTransport) connection).setMethod(task.method == 0 ? "GET" : "POST");
				break;
			case 2:
				// An open socket is reused, so requests share it until closeConnection runs.
				if (connection == null) {
					task.url.toString();
					connection = (Transport) RecordTable.createConnection(task.url.toString());
					SocketTransport socket = (SocketTransport) connection;
					socket.setOption((byte) 0, 0);
					socket.setOption((byte) 1, 0);
					socket.setOption((byte) 2, 1);
					socket.getOption((byte) 3);
					socket.getOption((byte) 4);
				}
				break;
			default:
				return false;
			}
		} catch (SecurityException e) {
			task.errorCode = 6;
			task.state = -2;
		} catch (Exception e) {
			if (task.state == -4) {
				return false;
			}
			task.errorCode = 3;
			task.state = -3;
		}
		return true;
	}

	/**
	 * Each window packs two 4-bit values. For example, 90 (0x5A) gives 10 for secondary and 5
	 * otherwise.
	 */
	public int getWindow(boolean secondary) {
		int v = PollTask.mode == 2 ? sendWindow : recvWindow;
		v = secondary ? v >> 0 : v >> 4;
		v &= 15;
		return v;
	}

	public void resume() {
		paused = false;
	}

	public void stop() {
		paused = true;
		currentTask = null;
		nextTask = null;
	}

	public void reset() {
		paused = false;
		currentTask = null;
		nextTask = null;
	}

	public void process() {
		if (!paused) {
			boolean dispatch = false;
			if (currentTask != null) {
				if (currentTask.state == 3) {
					dispatch = true;
				} else if (currentTask.state < 0) {
					dispatch = true;
				} else if (currentTask.isTimedOut()) {
					abortCurrent();
					dispatch = true;
				}
			}
			if (dispatch) {
				if (currentTask.state == 3) {
					currentTask.prepareResponse();
				}
				// prepareResponse can turn state 3 into -3, so this check comes after it. A failed
				// task with no error code gets 9.
				if (currentTask.state != 3) {
					if (currentTask.errorCode <= 0) {
						currentTask.errorCode = 9;
					}
				}
				if (currentTask.resultCode > 0) {
					listener.onStatusMessage(currentTask.resultCode, "");
				} else if (currentTask.ready) {
					listener.onStatusMessage(currentTask.errorCode, currentTask.errorText);
				} else if (currentTask.errorCode > 0) {
					listener.onStatus(currentTask.errorCode);
				}
				// socket connections are kept open unless sending failed or the error is unknown
				if (currentTask == null || currentTask.url.protocol != 2 || currentTask.errorCode == 3
						|| currentTask.errorCode == 9) {
					closeConnection();
				}
				currentTask = null;
			} else if (currentTask == null || currentTask.errorCode >= 0) {
				boolean idle = false;
				// Before idleTimeout seconds have passed since the last start, a queued task
				// starts only once it is ready or flagged. After that, a task is taken from the
				// listener if none is queued and started at once; with idleTimeout 30, this
				// happens 30000 ms after the last start.
				if (idleTimeout < 0 || System.currentTimeMillis() - startTime < idleTimeout * 1000) {
					if (nextTask != null && (nextTask.ready || nextTask.pendingFlag)) {
						idle = true;
					}
				} else {
					if (nextTask == null) {
						nextTask = listener.nextTask();
					}
					idle = true;
				}
				if (idle) {
					currentTask = nextTask;
					nextTask = null;
					startTime = System.currentTimeMillis();
					lastTask = currentTask;
					currentTask.start();
				}
			}
		}
	}

	public void abortCurrent() {
		currentTask.abort();
		closeConnection();
	}

	/**
	 * The stream is fetched once per connection, and closeConnection clears it.
	 */
	public InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			inputStream = connection.getInputStream();
		}
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			outputStream = connection.getOutputStream();
		}
		return outputStream;
	}

	public HttpTransport getConnection() {
		return (HttpTransport) connection;
	}

	public void run() {
	}

	public void closeConnection() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
		connection = null;
		outputStream = null;
		inputStream = null;
	}

	/** Back to the default windows when the server's values are unusable. */
	public void resetWindows() {
		sendWindow = 90;
		recvWindow = 90;
	}

	public boolean isAvailable() {
		return !enabled || sendWindow <= 0 ? false : true;
	}

}
