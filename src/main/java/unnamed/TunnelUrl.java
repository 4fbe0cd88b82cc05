/*
 * Holds a protocol, host, port, path and a mutable query, and renders them as URL strings for the
 * connector. Protocol 1 is named http and protocol 2 socket.
 */
package unnamed;

public final class TunnelUrl {

	public byte protocol;
	public short port;
	public String host;

	private String path;
	private StringBuffer query;
	private static byte[] emptyBytes;

	public TunnelUrl(byte protocol, String host, int port) {
		this(protocol, host, port, "", "");
	}

	public TunnelUrl(byte protocol, String host, int port, String path, String query) {
		this.protocol = protocol;
		this.host = host;
		// The port is kept as a short and read back with & 0xFFFF, so a port such as 40000 keeps
		// its value.
		this.port = (short) port;
		this.path = path;
		this.query = new StringBuffer(query);
	}

	public static TunnelUrl create(String host, int port, String path, String query) {
		return new TunnelUrl((byte) 1, host, port, path, query);
	}

	public String getProtocolName() {
		String name;
		switch (protocol) {
		case 1:
			name = "http";
			break;
		case 2:
			name = "socket";
			break;
		default:
			name = "unknow";
			break;
		}
		return name;
	}

	public String buildUrl(String hostPort) {
		return query.length() > 0 ? (getProtocolName() + "://" + hostPort + path + "?" + query.toString())
				: (getProtocolName() + "://" + hostPort + path);
	}

	public void addParam(char k, String v) {
		if (query.length() == 0) {
			query = query.append(k).append('=').append(v);
		} else {
			query = query.append('&').append(k).append('=').append(v);
		}
	}

	public String getFullUrl() {
		String result;
		if (query.length() > 0) {
			result = getProtocolName() + "://" + host + ":" + (port & 0xFFFF) + path + "?" + query.toString();
		} else {
			result = getProtocolName() + "://" + host + ":" + (port & 0xFFFF) + path;
		}
		return result;
	}

	/**
	 * Leaves out the query, which a POST sends as its body.
	 */
	public String buildUrlWithHost(String host) {
		return getProtocolName() + "://" + host + path;
	}

	/**
	 * Removes key=value and one adjoining '&'. For example, a=1&d=xy&b=2 loses &d=xy, and d=xy&b=2
	 * loses d=xy& to leave b=2.
	 */
	public void removeParam(String key) {
		String searchStr = key + "=";
		String queryStr = query.toString();
		int start = queryStr.indexOf(searchStr);
		if (start >= 0) {
			int end = queryStr.indexOf('&', start);
			if (end <= 0) {
				end = queryStr.length();
			} else if (start == 0) {
				end++;
			}

			if (start > 0 && query.charAt(start - 1) == '&') {
				start--;
			}
			query.delete(start, end);
		}
	}

	/**
	 * An empty query returns one shared empty array; otherwise the query is encoded with the
	 * platform default charset.
	 */
	public byte[] getQueryBytes() {
		if (query.length() == 0) {
			return emptyBytes;
		}
		return query.toString().getBytes();
	}

	public String toString() {
		return getProtocolName() + "://" + host + ":" + (port & 0xFFFF) + path;
	}

	static {
		new TunnelUrl((byte) 0, "", 0);
		emptyBytes = new byte[0];
	}

}
