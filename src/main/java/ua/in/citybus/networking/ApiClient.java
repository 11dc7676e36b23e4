package ua.in.citybus.networking;

import g9.n_2;

import h9.h_2;

import j6.d_2;
import j6.g_2;

import java.util.concurrent.TimeUnit;

import p8.t_2;
import p8.w_2;

public class ApiClient {

	private w_2.b_2 clientBuilder;
	private n_2.b_2 retrofitBuilder;
	private String baseUrl;

	public ApiClient(String baseUrl) {
		clientBuilder = new w_2.b_2()
				.e(25000L, TimeUnit.MILLISECONDS)
				.c(25000L, TimeUnit.MILLISECONDS);
		retrofitBuilder = new n_2.b_2()
				.a(h_2.d())
				.b(i9.a_2.d(new g_2().c().e(d_2.LOWER_CASE_WITH_UNDERSCORES).b()));
		this.baseUrl = baseUrl;
		retrofitBuilder.c(baseUrl);
	}

	public <S> S createService(Class<S> serviceClass) {
		// Each call adds a new SignatureInterceptor on top of any interceptors already on the
		// shared builder.
		return createService(serviceClass, new SignatureInterceptor());
	}

	/**
	 * Interceptors stay on the shared builder for every later service; passing null clears the
	 * list from d() instead.
	 */
	public <S> S createService(Class<S> serviceClass, t_2 interceptor) {
		if (interceptor != null)
			clientBuilder.a(interceptor);
		else
			clientBuilder.d().clear();
		w_2 client = clientBuilder.b();
		return retrofitBuilder.g(client).e().d(serviceClass);
	}

	String getBaseUrl() {
		return baseUrl;
	}

	void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		retrofitBuilder.c(baseUrl);
	}
}
