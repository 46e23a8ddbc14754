package tv.altetra.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the framework's local sockets, which Robolectric cannot create: a connected pair
 * is two Pipes inside the JVM. The FileDescriptor handed to native code names the socket, so the
 * native stand-in finds its end of the pair.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final Map<FileDescriptor, ShadowLocalSocket> BY_FD =
            Collections.synchronizedMap(new WeakHashMap<FileDescriptor, ShadowLocalSocket>());

    private final FileDescriptor fd = new FileDescriptor();
    Pipe in;
    Pipe out;

    public static ShadowLocalSocket of(FileDescriptor fd) {
        return BY_FD.get(fd);
    }

    void join(Pipe in, Pipe out) {
        this.in = in;
        this.out = out;
        BY_FD.put(fd, this);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Pipe toServer = new Pipe();
        Pipe toClient = new Pipe();
        join(toClient, toServer);
        ShadowLocalServerSocket.connect(endpoint.getName(), toServer, toClient);
    }

    /**
     * Ignored here, unlike Android, which sets the socket's buffer size; a Pipe grows as needed,
     * so a write never waits for the reader.
     */
    @Implementation
    protected void setReceiveBufferSize(int size) {
    }

    @Implementation
    protected void setSendBufferSize(int size) {
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    public InputStream getInputStream() {
        return in.inputStream();
    }

    @Implementation
    public OutputStream getOutputStream() {
        return out.outputStream();
    }

    @Implementation
    protected void close() {
        if (in != null) {
            in.close();
            out.close();
        }
    }
}
