/*
 * Wraps an external engine process, exposing its streams, strength range and name to callers.
 */
package calreza.uci;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ProcessManager {

	public void destroyProcess();
	
	public InputStream getInputStream();
	
	public int getMaxStrength();

	public int getMinStrength();

	public String getName();

	public OutputStream getOutputStream();

	/**
	 * UCI calls this before asking for either stream.
	 */
	public void startProcess() throws IOException;
}
