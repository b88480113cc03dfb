/*
 * Sets up process-wide services when the app starts and hands out two lazily built HTTP clients,
 * one for the movie API and one for the update manifest. Both clients come from createRetrofit: an
 * OkHttp interceptor adds the current RequestHeaders to every request, and
 * FailingResultCallAdapterFactory turns failed Flowable<Result> calls into stream errors. The
 * static instance lets code without a Context reach the application, its string settings and its
 * clients. openUri chooses between the in-app web view and an external app.
 */
package com.callador.peco;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.callador.peco.config.CrashReportingLogger;
import com.callador.peco.config.RequestHeaders;
import com.callador.peco.config.UserIdentity;
import com.callador.peco.update.VersionHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import io.paperdb.Paper;
import io.reactivex.Flowable;
import jp.prirabex.chai.util.ApplicationHolder;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.Result;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;
import com.callador.peco.view.widget.WebViewLauncher;

/**
 * The application: holds the app-wide objects and starts what must run before any screen.
 */
public class App extends Application {
    private static App instance;

    /**
     * True while an update download runs: set by the update dialogs, cleared by DownloadService.
     */
    public boolean downloadingUpdate;

    /**
     * Each client is built on first use by its getter below and kept for the life of the process,
     * and each has its own OkHttpClient.
     */
    private Retrofit retrofit;
    private Retrofit retrofitForApkUpdate;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is assigned before anything else because getInstance() returns null until this line
        // runs, and code reached from the calls below may use it.
        instance = this;
        Paper.init(this);
        Timber.plant(new CrashReportingLogger());
        ApplicationHolder.setApplication(this);
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token),
                AdjustConfig.ENVIRONMENT_SANDBOX));
    }

    public static App getInstance() {
        return instance;
    }

    public String getUiid() {
        return UserIdentity.holder.getUiid();
    }

    public String getUserAgent() {
        // The result looks like Peco/<versionName> (Android <release>; <model>), and
        // DownloadService sends it when it fetches the APK.
        return "Peco/" + VersionHelper.Companion.getVersionName(this)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The movie API's client (base URL: the setting api_base_url), sending the user's headers.
     */
    public Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = createRetrofit(getString(R.string.api_base_url), true);
        }
        return retrofit;
    }

    /**
     * The client for the update manifest (base URL: the setting manifest_base_url).
     */
    public Retrofit getRetrofitForApkUpdate() {
        if (retrofitForApkUpdate == null) {
            retrofitForApkUpdate = createRetrofit(getString(R.string.manifest_base_url), false);
        }
        return retrofitForApkUpdate;
    }

    /**
     * Opens the address in the app's web view, or with another app when external is true.
     */
    public void openUri(String uri, boolean external) {
        if (external) {
            // The flag is needed because this starts an activity from the application context, and
            // Android refuses such a start without it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            WebViewLauncher.Companion.openWebView(this, Uri.parse(uri), true);
        }
    }

    /**
     * withUiid is passed to RequestHeaders.Factory.headers, so the API client and the manifest
     * client differ only in the header set that call returns.
     */
    private Retrofit createRetrofit(String baseUrl, final boolean withUiid) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    // The headers are fetched for each request, so new values apply at once, and
                    // header() replaces any header of the same name that the call already set.
                    for (Map.Entry<String, String> header : RequestHeaders.Factory.headers(withUiid).entrySet()) {
                        request.header(header.getKey(), header.getValue());
                    }
                    return chain.proceed(request.build());
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(new FailingResultCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * RxJava 2 calls whose failures reach the subscriber's error consumer: a Result-wrapped call
     * keeps each answer whole (headers too) but emits an HTTP error as HttpException and a failed
     * request as its own error.
     */
    private static final class FailingResultCallAdapterFactory extends CallAdapter.Factory {
        private final RxJava2CallAdapterFactory rx = RxJava2CallAdapterFactory.create();

        @Override
        @SuppressWarnings("unchecked")
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // The stock RxJava 2 adapter does the work. This factory wraps only
            // Flowable<Result<T>> and returns every other adapter, or null, untouched. The cast is
            // valid because the stock factory rejects a raw Flowable before an adapter comes back.
            final CallAdapter<Object, Object> adapter =
                    (CallAdapter<Object, Object>) rx.get(returnType, annotations, retrofit);
            if (adapter == null || getRawType(returnType) != Flowable.class
                    || getRawType(getParameterUpperBound(0, (ParameterizedType) returnType)) != Result.class) {
                return adapter;
            }
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return adapter.responseType();
                }

                @Override
                public Object adapt(Call<Object> call) {
                    // Result.isError covers requests that never got a response, such as an
                    // IOException. A response outside 200-299, say a 404, becomes an HttpException
                    // that carries it, so only 2xx Results are emitted.
                    return ((Flowable<Result<Object>>) adapter.adapt(call)).flatMap(result -> result.isError()
                            ? Flowable.error(result.error())
                            : result.response().isSuccessful()
                            ? Flowable.just(result)
                            : Flowable.error(new HttpException(result.response())));
                }
            };
        }
    }
}
