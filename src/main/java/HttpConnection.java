/*
 * open starts a worker thread that runs run, then waits on this object's monitor until run reports
 * done or an error, or until the timeout passes. run reads the whole body into a local buffer and
 * publishes it under the same lock only if it is still the current request. A worker that finishes
 * after open has given up therefore changes nothing. After open returns true, read walks the
 * answer char by char. close empties the answer, and errorCode and progress drive getStatusText.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;

// The game's own HTTP client: a GET through Connector in its own thread, given up after the
// timeout; the answer is buffered and read a char at a time. Not javax's HttpConnection.
public class HttpConnection implements Runnable {

    public static final int errorNone = 0;
    public static final int errorConnect = 1;
    public static final int errorTimeout = 2;
    public static final int errorAnswer = 3;

    public static final int progressConnecting = 10;
    public static final int progressDone = 40;

    public int errorCode = errorNone;
    public int progress = 0;

    private long timeout;
    private int bufferSize;
    private String url;
    private StringBuffer answer;
    private int readPos;
    private Thread request;

    public HttpConnection(long timeout, int bufferSize) {
        this.timeout = timeout;
        this.bufferSize = bufferSize;
    }

    // True when an answer came
    public boolean open(String url) {
        this.url = url;
        errorCode = errorNone;
        progress = progressConnecting;
        // The answer is reset before the worker starts, so read returns -1 at once if this open
        // fails.
        answer = new StringBuffer(bufferSize);
        readPos = 0;
        // The worker is started while this thread holds the lock, so its notifyAll cannot come
        // before wait begins, and wait releases the lock for it.
        synchronized (this) {
            request = new Thread(this);
            request.start();
            long end = System.currentTimeMillis() + timeout;
            long left;
            // left is recomputed on each pass and must stay above zero, so wait never gets 0,
            // which would wait with no limit. An early or spurious wakeup just loops again.
            while (progress != progressDone && errorCode == errorNone
                    && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                }
            }
            if (progress != progressDone && errorCode == errorNone) {
                errorCode = errorTimeout;
            }
            // Clearing request detaches the worker. A worker that ends later finds request != me
            // and leaves answer, progress and errorCode alone.
            request = null;
            return errorCode == errorNone;
        }
    }

    public void run() {
        Thread me = Thread.currentThread();
        javax.microedition.io.HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (javax.microedition.io.HttpConnection) Connector.open(url, Connector.READ, true);
            // The status is taken before the body, and the body is read in full even when the
            // status is not HTTP_OK, which then yields errorAnswer.
            int status = connection.getResponseCode();
            in = connection.openInputStream();
            StringBuffer buffer = new StringBuffer(bufferSize);
            int ch;
            // Each byte read becomes one char as it is.
            while ((ch = in.read()) != -1) {
                buffer.append((char) ch);
            }
            synchronized (this) {
                if (request == me) {
                    if (status == javax.microedition.io.HttpConnection.HTTP_OK) {
                        answer = buffer;
                        progress = progressDone;
                    } else {
                        errorCode = errorAnswer;
                    }
                    notifyAll();
                }
            }
        } catch (Exception e) {
            // Any exception, from Connector.open through the last read, is reported as
            // errorConnect.
            synchronized (this) {
                if (request == me) {
                    errorCode = errorConnect;
                    notifyAll();
                }
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // The answer's next char, or -1 at its end
    public int read() {
        if (readPos >= answer.length()) {
            return -1;
        }
        return answer.charAt(readPos++);
    }

    public void close() {
        // close leaves a non-null empty answer, so read after it returns -1.
        answer = new StringBuffer();
        readPos = 0;
    }

    public String getStatusText() {
        if (errorCode != errorNone) {
            // The key is built from the code, so errorTimeout (2) looks up "HttpError2".
            return Strings.get("HttpError" + errorCode);
        }
        if (progress == progressDone) {
            return Strings.get("HttpDone");
        }
        return Strings.get("HttpConnecting");
    }
}
