/*
 * Copies every byte read from the wrapped stream into a branch stream as it is consumed, so the
 * branch holds exactly what the reader took. The branch is flushed after each read that returned
 * data. close always closes the source and closes the branch only when the constructor asked for
 * it.
 */
package tellevia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 読み込んだバイトを、そのまま分岐先にも書き出す入力ストリーム。
 */
public class TeeInputStream extends FilterInputStream {
    private OutputStream branch;
    private boolean closeBranch;

    /**
     * @param in 読み込み元
     * @param branch 読み込んだバイトの写し先
     * @param closeBranch close() の際に分岐先も閉じるかどうか
     */
    public TeeInputStream(InputStream in, OutputStream branch, boolean closeBranch) {
        super(in);
        this.branch = branch;
        this.closeBranch = closeBranch;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            branch.write(b);
            branch.flush();
        }
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf, off, len);
        // Only the n bytes actually read are copied; -1 at end of stream and 0 copy nothing.
        if (n > 0) {
            branch.write(buf, off, n);
            branch.flush();
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (closeBranch) {
            branch.close();
        }
    }
}
