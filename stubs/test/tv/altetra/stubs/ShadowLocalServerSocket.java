package tv.altetra.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the framework's listening local socket (see ShadowLocalSocket): connect queues a
 * pair of Pipes under the socket's name, accept hands out the other end.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Map<String, BlockingQueue<Pipe[]>> PENDING =
            new ConcurrentHashMap<String, BlockingQueue<Pipe[]>>();

    private String name;

    @Implementation
    protected void __constructor__(String name) {
        this.name = name;
        // A name in use replaces its queue; the framework throws IOException instead.
        PENDING.put(name, new LinkedBlockingQueue<Pipe[]>());
    }

    static void connect(String name, Pipe toServer, Pipe toClient) throws IOException {
        BlockingQueue<Pipe[]> queue = PENDING.get(name);
        if (queue == null) {
            throw new IOException("Connection refused: " + name);
        }
        queue.add(new Pipe[] {toServer, toClient});
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        try {
            Pipe[] pair = PENDING.get(name).take();
            LocalSocket socket = new LocalSocket();
            ((ShadowLocalSocket) Shadow.extract(socket)).join(pair[0], pair[1]);
            return socket;
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    /**
     * No-op here, so later connects still queue; on the framework they fail.
     */
    @Implementation
    protected void close() {
    }
}
