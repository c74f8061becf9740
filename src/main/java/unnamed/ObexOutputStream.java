/*
 * Buffers body bytes in memory and stores them as the connection's outBody only when closed, so
 * nothing written reaches the connection before close runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import personal.sakaki.io.ObexConnection;

public final class ObexOutputStream extends ByteArrayOutputStream
{

    public ObexOutputStream(ObexConnection connection)
    {
        this.connection = connection;
    }

    // On close, hands the collected bytes to the connection
    public final void close()
        throws IOException
    {
        super.close();
        connection.outBody = toByteArray();
    }

    private final ObexConnection connection;
}
