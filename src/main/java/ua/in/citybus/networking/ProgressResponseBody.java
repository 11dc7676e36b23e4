/*
 * Wraps an OkHttp response body so that each read from its source tells an optional listener the
 * running byte total, the delegate's content length and whether the end was reached. The wrapping
 * source is built on the first source() call and cached, so the total accumulates across all reads
 * of that one stream.
 */
package ua.in.citybus.networking;

import okhttp3.ResponseBody;
import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

	public interface ProgressListener {
		void onProgress(long bytesRead, long contentLength, boolean done);
	}

	private ResponseBody delegate;
	private ProgressListener listener;
	private BufferedSource cachedSource;

	public ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
		this.delegate = delegate;
		this.listener = listener;
	}

	private Source wrapSource(Source source) {
		return new ForwardingSource(source) {
			long totalBytesRead = 0L;

			@Override public long read(Buffer sink, long byteCount) throws java.io.IOException {
				long bytesRead = super.read(sink, byteCount);
				// A read of -1 marks the end of the stream; it is not added, and the listener gets
				// done set to true with the final total.
				if (bytesRead != -1L)
					totalBytesRead += bytesRead;
				if (listener != null)
					listener.onProgress(totalBytesRead, delegate.contentLength(), bytesRead == -1L);
				return bytesRead;
			}
		};
	}

	@Override public BufferedSource source() {
		if (cachedSource == null)
			cachedSource = Okio.buffer(wrapSource(delegate.source()));
		return cachedSource;
	}

	@Override public long contentLength() {
		return delegate.contentLength();
	}

	@Override public MediaType contentType() { return delegate.contentType(); }
}
