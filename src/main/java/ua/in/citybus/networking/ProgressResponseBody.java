package ua.in.citybus.networking;

import p8.c0_2;
import p8.u_2;

import z8.c_2;
import z8.e_2;
import z8.h_2;
import z8.l_2;
import z8.s_2;

/**
 * Reports read progress to the listener while passing the delegate's data through unchanged.
 */
public class ProgressResponseBody extends c0_2 {

	public interface ProgressListener {
		void onProgress(long bytesRead, long contentLength, boolean done);
	}

	private c0_2 delegate;
	private ProgressListener listener;
	private e_2 cachedSource;

	public ProgressResponseBody(c0_2 delegate, ProgressListener listener) {
		this.delegate = delegate;
		this.listener = listener;
	}

	private s_2 wrapSource(s_2 source) {
		return new h_2(source) {
			long totalBytesRead = 0L;

			@Override public long I(c_2 sink, long byteCount) {
				long bytesRead = super.I(sink, byteCount);
				// A read returning -1 marks the end and adds nothing, but the listener still gets
				// one last call with done set.
				if (bytesRead != -1L)
					totalBytesRead += bytesRead;
				if (listener != null)
					listener.onProgress(totalBytesRead, delegate.l(), bytesRead == -1L);
				return bytesRead;
			}
		};
	}

	/**
	 * Wraps the delegate's source once and reuses it, so every caller shares one running byte
	 * count.
	 */
	@Override public e_2 A() {
		if (cachedSource == null)
			cachedSource = l_2.b(wrapSource(delegate.A()));
		return cachedSource;
	}

	@Override public long l() {
		return delegate.l();
	}

	@Override public u_2 o() { return delegate.o(); }
}
