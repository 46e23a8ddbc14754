/*
 * Downloads a URL to a file over HTTP and can resume a partial file. When append is set and the
 * file already holds bytes, a Range request asks only for the rest, and the reply is appended only
 * if the server answers 206. The body is streamed in 8192-byte chunks and decompressed when the
 * server declares gzip. An optional DownloadListener gets percentage updates and one final
 * downloaded call. The method returns the tallied size and throws when the server sent neither 200
 * nor 206.
 */
package tv.altetra.abviewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import tv.altetra.utils.Log;

public class DownloadUtils {
    private static final Log LOG = Log.getLog();
    
    /**
     * Size of each read from the response stream.
     */
    private static final int DATA_BUFFER       = 8192;

    /** Default Millisecond for TCP connection timeout */
    private static final int CONNECT_TIMEOUT   = 10000;

    /** Default Millisecond for TCP data timeout (socket timeout) */
    private static final int DATA_TIMEOUT      = 40000;
  
    /**
     * Http 方式下载文件
     * 
     * @param urlStr
     *            文件下载地址
     * @param append
     *            如果已存在此文件，是否断点续传（将续传的标识写在HTTP头里边）
     * @return 保存到本地的文件大小
     * @throws Exception
     */
    public static long download(final String urlStr, final File dest,
            boolean append, final DownloadListener downloadListener) throws Exception {

        // stays negative unless a 200 or 206 response was received
        long totalSize = -1;
        
        // Without append, the old file is deleted so the download starts from empty; with append,
        // it is kept as the point to resume from.
        if (!append && dest.exists() && dest.isFile()) {
            dest.delete();
        }

        int currentSize = 0;
        if (append && dest.exists() && dest.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(dest);
                // available() on a freshly opened file stream gives the file's current length,
                // which becomes the offset to resume from.
                currentSize = fis.available();
            } catch (IOException e) {
                throw e;
            } finally {
                if (fis != null)
                    fis.close();
            }
        }

        // 采用HTTP Client方式下载文件
        HttpGet request = new HttpGet(urlStr);
        // Asks for the bytes from the current length onward; for example, a 5000-byte file sends
        // bytes=5000-. An empty or new file sends no Range and gets the whole body.
        if (currentSize > 0) {
            request.addHeader("RANGE", "bytes=" + currentSize + "-");
        }

        HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DATA_TIMEOUT);
        
        HttpClient httpClient = new DefaultHttpClient(params);
        InputStream is = null;
        FileOutputStream os = null;
        
        try {
            HttpResponse response = httpClient.execute(request);
            LOG.i("download Http Get urlStr = " + urlStr);
            int respcode = response.getStatusLine().getStatusCode();
            
            // Only a 200 or 206 response is written to the file; any other code leaves
            // totalSize negative and ends in the exception below.
            switch (respcode) {
            case HttpStatus.SC_PARTIAL_CONTENT:
            case HttpStatus.SC_OK: {
                is = response.getEntity().getContent();
                
                // Length of this reply's body, so for a 206 it covers only the remaining part, not
                // the whole file.
                long remoteSize = response.getEntity().getContentLength();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                int downloadProgress = 0;
                
                // Wrapping the stream means a gzip-encoded body is written to disk decompressed.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
        
                // Appends only when resuming and the server honoured the Range with 206. A 200
                // carries the whole file, so the file is rewritten from its start.
                os = new FileOutputStream(dest, append && respcode == HttpStatus.SC_PARTIAL_CONTENT);
                byte[] buffer = new byte[DATA_BUFFER];
                int cnt = 0;
                int readed;
        
                while ((readed = is.read(buffer)) > 0) {
                    os.write(buffer, 0, readed);
                    
                    os.flush();
                    totalSize += readed;
                    
                    // Progress goes out on the 102nd read and then on every 101st read after that,
                    // not by byte count; the percentage is taken against remoteSize.
                    if (downloadListener != null && cnt > 100) {
                        cnt = 0;
                        downloadProgress = (int) (totalSize * 100
                                / remoteSize);
                        LOG.i("download Http Get downloadProgress = " + downloadProgress);
                        downloadListener.downloading(downloadProgress);
                    }
                    cnt ++;
                }
                
                // An empty 200 or 206 body would leave the size negative, so it is raised to zero
                // to count as success rather than failure.
                if (totalSize < 0)
                    totalSize = 0;
            } break;
            
            default:
            }
        } finally {
            if (os != null)
                os.close();
            if (is != null)
                is.close();
        }

        // Reaching this point with a negative size means no 200 or 206 response was received.
        if (totalSize < 0) {
            throw new Exception("Download file fail: " + urlStr);
        }
        // The listener hears downloaded only after a successful transfer, because a failure has
        // already thrown above.
        if (downloadListener != null) {
           LOG.i("download downloadListener.downloaded");
            downloadListener.downloaded();
        }
        return totalSize;
    }

    /**
     * Callbacks for a download: downloading receives a whole-number percentage, and downloaded is
     * called once at the end.
     */
    public interface DownloadListener {
        void downloading(int progress);

        void downloaded();
    }
}
