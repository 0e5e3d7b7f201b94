/*
 * Builds the shared HTTP stack for the Retrofit services. A static initializer sets up one lenient
 * Jackson mapper and one OkHttp client, then a Retrofit bound to AppConfig.SERVER_URL. Either
 * getRetrofit overload therefore reuses the same cookie jar, timeout-retry interceptor and
 * converter. getOkHttpWithProgress makes a separate plain client whose interceptor wraps each
 * response body in ProgressResponseBody, which reports begin, running byte totals and finish to a
 * ProgressListener as the body is read and closed.
 */
package com.zj.appframework.service;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zj.appframework.AppConfig;
import com.zj.appframework.AppContext;
import com.zj.appframework.event.NetworkRequestErrorEvent;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ServiceUtil
{
	static ObjectMapper mapper=new ObjectMapper();
	private static Retrofit retrofit;
	private static OkHttpClient defaultClient;
	
	static
	{
		// Unknown JSON keys are skipped and unquoted names or single-quoted strings are accepted,
		// so loose server JSON still maps onto the entities.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		


		// Dereferences AppContext.getInstance() during class initialization, so that instance and
		// its cookie jar must exist before ServiceUtil is first used. OkHttp's own retry is off,
		// leaving retries to the interceptor.
		defaultClient = new OkHttpClient.Builder()
				          .cookieJar(AppContext.getInstance().cookieJar)
				           .retryOnConnectionFailure(false)
				           .addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						// retry timed-out GET requests, reporting each timeout; a form post may
						// already have been carried out, and other errors are thrown at once
						int n = 10;
						while (true) {
							try {
								return chain.proceed(chain.request());
							} catch (SocketTimeoutException e) {
								Log.e("network", "error----------------------------------------");
								EventBus.getDefault().post(new NetworkRequestErrorEvent("网络异常" + n));
								if (!"GET".equals(chain.request().method())) {
									throw e;
								}
							}
							// With n starting at 10, a GET is tried up to 11 times; events count
							// down 10 to 0, and the timeout that carries 0 ends the loop with a
							// new SocketTimeoutException.
							if (n <= 0) {
								throw new SocketTimeoutException();
							}
							n--;
						}
					}
				})
				           .connectTimeout(10, TimeUnit.SECONDS)
				           .build();
		// Default Retrofit whose Jackson converter uses the configured mapper.
		retrofit=new Retrofit.Builder()
				 .client(defaultClient)
		         .addConverterFactory(JacksonConverterFactory.create(mapper))
		         .baseUrl(AppConfig.SERVER_URL)
		         .build();
	}
	
	public static Retrofit getRetrofit()
	{
		return retrofit;
	}

	/**
	 * Builds a new Retrofit on every call, still sharing the default client and mapper, so cookies
	 * and timeout retries also apply to the other host.
	 */
	public static Retrofit getRetrofit(String baseUrl)
	{
		return new Retrofit.Builder()
				.client(defaultClient)
				.addConverterFactory(JacksonConverterFactory.create(mapper))
				.baseUrl(baseUrl)
				.build();
	}
	
	/**
	 * Delegates type and length to the wrapped body and counts the bytes read through its source.
	 * onBegin fires in the constructor, before any byte is read.
	 */
	public static class ProgressResponseBody extends ResponseBody
	{

		private final ResponseBody responseBody;
		private final ProgressListener progressListener;
		private BufferedSource bufferedSource;

		public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener)
		{
			this.responseBody = responseBody;
			this.progressListener = progressListener;
			progressListener.onBegin();
		}

		@Override
		public MediaType contentType()
		{
			return responseBody.contentType();
		}

		@Override
		public long contentLength()
		{
			return responseBody.contentLength();
		}

		@Override
		public BufferedSource source()
		{
			// Wrapped only once, so repeated source() calls share one counter rather than
			// restarting from zero.
			if (bufferedSource == null)
			{
				bufferedSource = Okio.buffer(source(responseBody.source()));
			}
			return bufferedSource;
		}

		private Source source(Source source)
		{
			return new ForwardingSource(source)
			{
				long totalBytesRead = 0L;

				@Override
				public long read(Buffer sink, long byteCount) throws IOException
				{
					long bytesRead = super.read(sink, byteCount);
					// End of stream returns -1, which adds nothing. For a 16384-byte body read in
					// two 8192 chunks, progress reports 8192, 16384, then 16384 with done true.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					// The length passed on comes from the wrapped body and may be -1 when the size
					// is unknown.
					progressListener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
					return bytesRead;
				}

				@Override
				public void close() throws IOException
				{
					super.close();
					// onFinish runs only after the underlying source has closed; if that close
					// throws, onFinish is skipped.
					progressListener.onFinish();
				}

			};
		}
	}

	public static interface ProgressListener
	{
		void onBegin();

		void onProgress(long totalBytes, long totalLength, boolean done);

		void onFinish();
	}

	/**
	 * Unlike the default client, this one has no cookie jar and no timeout retry; every response
	 * it returns reports to the same listener, so concurrent calls interleave their progress.
	 */
	public static OkHttpClient getOkHttpWithProgress(final ProgressListener progressListener)
	{
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(new Interceptor()
		{
			@Override
			public Response intercept(Chain chain) throws IOException
			{
				// The request is sent unchanged, and only the response body is replaced.
				Response originalResponse = chain.proceed(chain.request());
				return originalResponse.newBuilder()
						.body(new ProgressResponseBody(originalResponse.body(), progressListener)).build();
			}
		});
		return builder.build();
	}
}
