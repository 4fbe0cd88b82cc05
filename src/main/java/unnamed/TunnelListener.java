/*
 * Callbacks that the connector and its tasks use for the address, status reports, reply records
 * and the next task.
 */
package unnamed;

import java.io.IOException;

public interface TunnelListener {
	public TunnelUrl getConfig();

	public void onStatus(byte status);

	public void onStatusMessage(byte status, String message);

	public void onRecord(PacketRecord record) throws IOException;

	public void onTask(PollTask task);

	public HttpTask nextTask();
}
