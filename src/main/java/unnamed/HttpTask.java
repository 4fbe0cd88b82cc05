/*
 * Runs one HTTP or socket request on its own thread and leaves the outcome in public fields that
 * the connector's polling loop reads. run asks the owning TunnelConnector to prepare a connection,
 * sends the body, then stores the reply in response. state tracks progress: 1 once prepared, 2
 * while awaiting the reply, 3 when the reply is stored, and negative on failure. The -4 that abort
 * sets is kept over later errors. Subclasses supply the body, the socket length prefix and the
 * reply handling.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpTask implements Runnable {

	/**
	 * Indexed by errorCode. run rewrites entry 8 with the HTTP status or the server's code, and
	 * because the array is static, every task shares that change.
	 */
	public static String[] errorMessages = new String[] { "", "连接超时(1)", "数据读取错误(2)", "发送数据错误(3)",
			"接受数据错误(4)", "解析数据错误(5)", "网络设置错误(6)", "未返回数据(7)", "数据错误(8)", "未知错误(9)" };

	private TunnelConnector owner;
	private byte[] payload;
	private Thread worker;
	public TunnelUrl url;

	public byte method;
	public int expectedSize;
	public int contentLength;
	/** Bytes of the response read so far (download progress against contentLength). */
	public int received;
	public int timeout;
	public long startTime;

	public byte state;
	public boolean ready;
	public boolean pendingFlag;
	public TunnelListener listener;

	public byte resultCode;
	public byte errorCode;
	public String errorText;

	protected byte[] response;

	public HttpTask(TunnelConnector poller, TunnelUrl addr) {
		pendingFlag = false;
		payload = null;
		owner = poller;
		url = addr;
		startTime = 0L;
		state = 0;
		method = 0;
		// -1 means no outcome yet, and while it stays negative the connector starts no other task.
		errorCode = -1;
		errorText = "";
		resultCode = 0;
	}

	/**
	 * Reads up to length bytes, at most 1024 per call, and stops early at end of stream, so the
	 * result can be shorter than length. For example, length 2500 is read as 1024, 1024 and 452,
	 * with received updated after each read.
	 */
	private byte[] readFully(InputStream input, int length) throws IOException {
		byte[] readBuf = new byte[1024];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		while (output.size() < length) {
			int offset = output.size();
			int count = input.read(readBuf, 0, Math.min(length - output.size(), 1024));
			if (count < 0) {
				break;
			}
			if (count != 0) {
				output.write(readBuf, 0, count);
				received = output.size();
			}
		}
		return output.toByteArray();
	}

	private byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] readBuf = new byte[1024];
		while (true) {
			int count = input.read(readBuf, 0, 1024);
			if (count < 0) {
				break;
			}
			if (count != 0) {
				output.write(readBuf, 0, count);
			}
		}
		return output.toByteArray();
	}

	protected int readLength(InputStream input) throws IOException {
		return 0;
	}

	/**
	 * For an HTTP GET the body travels in the query as parameter d, replacing any earlier d. When
	 * no body is given, buildPayload supplies it, and nothing is added if that fails or returns
	 * null.
	 */
	void logHex(byte[] body) {
		if (url.protocol != 1 || method != 0) {
			return;
		}
		byte[] raw;
		if (body == null) {
			try {
				raw = buildPayload();
			} catch (Exception e) {
				raw = body;
			}
		} else {
			raw = body;
		}
		if (raw != null) {
			url.removeParam("d");
			TunnelUrl t = url;
			int length = raw.length;

			StringBuffer sb = new StringBuffer();
			byte[] bytes = raw;

			// each byte becomes two letters: high nibble 'A'..'P', low nibble 'a'..'p'
			int i = 0;
			while (i < (length + 0)) {
				sb.append((char) (((0xff & bytes[i]) >> 4) + 65));
				sb.append((char) ((bytes[i] & 0xf) + 'a'));
				i += 1;
			}
			t.addParam('d', sb.toString());
		}
	}

	public boolean isReady() {
		return this.state == 1;
	}

	/**
	 * Skipped for HTTP GET, whose body already went into the query through logHex. A POST sends
	 * the query string as its body. Over HTTP the output is closed to end the request, while a
	 * socket is only flushed so it stays open for the reply.
	 */
	void sendPayload(byte[] body) {
		if (url.protocol != 1 || method != 0) {
			try {
				byte[] content = null;
				if (method == 1) {
					content = url.getQueryBytes();
				} else {
					content = body;
				}
				if (content == null) {
					content = buildPayload();
				}
				if (content != null) {
					if (url.protocol == 1) {
						owner.getConnection().setHeader("Content-Length", content.length + "");
					}
					OutputStream output = owner.getOutputStream();
					output.write(content);
					if (url.protocol == 1) {
						output.close();
					} else {
						output.flush();
					}
				}
			} catch (Exception e) {
				if (state != -4) {
					errorCode = 3;
					state = -3;
				}
			}
		}
	}

	protected byte[] buildPayload() {
		return null;
	}

	public void prepareResponse() {
		errorCode = 0;
	}

	public boolean isTimedOut() {
		// A task still in state 0 has not been prepared and never times out. timeout is in
		// milliseconds.
		return state != 0 && System.currentTimeMillis() - startTime > timeout;
	}

	/**
	 * The state -4 stops the catch blocks in run, sendPayload and prepareConnection from replacing
	 * this error with their own.
	 */
	public void abort() {
		errorCode = 1;
		state = -4;
		try {
			worker.interrupt();
		} catch (Exception e) {
		}
	}

	public boolean execute() {
		logHex(payload);
		boolean result = owner.prepareConnection(this);
		return result;
	}

	public void start() {
		startTime = System.currentTimeMillis();
		worker = new Thread(this);
		worker.start();
	}

	public void run() {
		execute();
		if (state > 0) {
			sendPayload(payload);
		}
		if (state > 0) {
			try {
				if (url.protocol != 2) {
					state = 2;
					HttpTransport client = owner.getConnection();
					int code = client.getResponseCode();
					if (code != 200) {
						errorMessages[8] = "数据错误(" + code + ")";
						errorCode = 8;
						state = -1;
					} else {
						contentLength = (int) client.getContentLength();
						InputStream input = owner.getInputStream();
						if (contentLength >= 0) {
							response = readFully(input, contentLength);
						} else {
							response = readAll(input);
						}
						input.close();
						state = 3;
					}
				} else {
					state = 2;
					InputStream input = owner.getInputStream();
					// A negative result carries the server's error code. For example, -5 puts 5
					// into message 8.
					int status = readLength(input);
					if (status < 0) {
						errorMessages[8] = "数据错误(" + -status + ")";
						errorCode = 8;
						state = -1;
					} else {

						contentLength = status;
						response = readFully(input, contentLength);
						state = 3;
					}
				}
			} catch (Exception e) {
				if (state != -4) {
					errorCode = 4;
					state = -3;
				}
			}
		}
	}
}
