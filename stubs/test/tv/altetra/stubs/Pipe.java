package tv.altetra.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Part of the local-socket stand-in: one direction of a socket pair inside the JVM. Bytes written
 * by any thread are read in order; read blocks until bytes arrive or the pipe is closed.
 */
public class Pipe {
    private byte[] data = new byte[4096];
    private int start;
    private int end;
    private boolean closed;
    private int readers;
    private long written;

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("pipe closed");
        }
        // Writes never block here: the buffer grows to fit whatever is written, unlike a real
        // local socket, where a writer waits once the peer's receive and own send buffers are
        // full.
        if (end + len > data.length) {
            byte[] bigger = new byte[Math.max(data.length * 2, end - start + len)];
            System.arraycopy(data, start, bigger, 0, end - start);
            end -= start;
            start = 0;
            data = bigger;
        }
        System.arraycopy(b, off, data, end, len);
        end += len;
        written += len;
        notifyAll();
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        while (start == end && !closed) {
            readers++;
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            } finally {
                readers--;
            }
        }
        if (start == end) {
            return -1;
        }
        int n = Math.min(len, end - start);
        System.arraycopy(data, start, b, off, n);
        start += n;
        if (start == end) {
            start = end = 0;
        }
        return n;
    }

    /** Whether its reader has taken in every byte written and waits for more. */
    public synchronized boolean drained() {
        return start == end && readers > 0;
    }

    /** The bytes written to it so far. */
    public synchronized long written() {
        return written;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public InputStream inputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return Pipe.this.read(b, off, len);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };
    }

    public OutputStream outputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Pipe.this.write(b, off, len);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };
    }
}
