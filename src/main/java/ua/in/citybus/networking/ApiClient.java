/*
 * Creates Retrofit service proxies from one OkHttp client builder and one Retrofit builder. The
 * constructor sets both up with 25-second read and connect timeouts, RxJava2 call adapters, and a
 * Gson converter that maps only @Expose fields and turns camelCase field names into
 * lower_case_with_underscores keys. Every createService call builds a new OkHttpClient and
 * Retrofit instance from these shared builders, so setBaseUrl and interceptor changes apply only
 * to services created after them.
 */
package ua.in.citybus.networking;

import retrofit2.Retrofit;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class ApiClient {

	private OkHttpClient.Builder clientBuilder;
	private Retrofit.Builder retrofitBuilder;
	private String baseUrl;

	public ApiClient(String baseUrl) {
		clientBuilder = new OkHttpClient.Builder()
				.readTimeout(25000L, TimeUnit.MILLISECONDS)
				.connectTimeout(25000L, TimeUnit.MILLISECONDS);
		retrofitBuilder = new Retrofit.Builder()
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()));
		this.baseUrl = baseUrl;
		// Retrofit parses the URL here, so an invalid base URL fails in the constructor rather
		// than at createService.
		retrofitBuilder.baseUrl(baseUrl);
	}

	public <S> S createService(Class<S> serviceClass) {
		// Each call replaces the shared builder's interceptors with a new SignatureInterceptor.
		return createService(serviceClass, new SignatureInterceptor());
	}

	/**
	 * The interceptor replaces those of the previous service; passing null only clears the list.
	 */
	public <S> S createService(Class<S> serviceClass, Interceptor interceptor) {
		clientBuilder.interceptors().clear();
		if (interceptor != null)
			clientBuilder.addInterceptor(interceptor);
		else
			clientBuilder.interceptors().clear();
		OkHttpClient client = clientBuilder.build();
		return retrofitBuilder.client(client).build().create(serviceClass);
	}

	String getBaseUrl() {
		return baseUrl;
	}

	void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		retrofitBuilder.baseUrl(baseUrl);
	}
}
