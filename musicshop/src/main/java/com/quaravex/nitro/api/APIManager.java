/*
 * Builds one shared OkHttp client and, for each entry in the API config's services object, a
 * Retrofit proxy stored by service name; service methods are then called by name through
 * reflection. The client's interceptor adds headers to every request, refreshes the token once on
 * a 401 and replays the request, and pinned certificates or issuer checks are added when the
 * config lists them. Calls run synchronously or asynchronously, are retried on timeouts up to the
 * service's configured count, and report back through ApiManagerCallback. Downloads run one at a
 * time: mCurrentDownload holds the active one and later requests wait in the DOWNLOAD queue. Pause
 * and cancel set flags that the streaming loop checks between reads, and onDownloadFinished clears
 * all per-download state before starting the next queued request.
 */
package com.quaravex.nitro.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticPublicationsProvider;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.download.DownloadForegroundService;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.download.FileDownloadingProgressEvent;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.templates.RenderableWebView;
import com.quaravex.nitro.templates.WebViewClientDelegate;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The casts of reflective invoke results and Class.forName results to generic types are unchecked,
 * so warnings are suppressed for the whole class.
 */
@SuppressWarnings("unchecked")
public class APIManager {

    /**
     * Pairs a Retrofit proxy with its configured retry count and a per-name method cache, which
     * getMethodToInvoke checks before it falls back to reflection.
     */
    protected class ServiceLookup {

        private Object service;

        /**
         * Upper bound compared by shouldRetry; it stays 0 when the service config has no
         * numberOfRetries entry.
         */
        private int numberOfRetries;

        ServiceLookup(Object service) {
            this.service = service;
            methodCache = new HashMap<>();
        }

        private HashMap<String, Method> methodCache;

        public HashMap<String, Method> getMethodCache() {
            return methodCache;
        }

        public int getNumberOfRetries() {
            return numberOfRetries;
        }

        public Object getService() {
            return service;
        }

        public void setMethodCache(HashMap<String, Method> methodCache) {
            this.methodCache = methodCache;
        }

        public void setNumberOfRetries(int numberOfRetries) {
            this.numberOfRetries = numberOfRetries;
        }

        public void setService(Object service) {
            this.service = service;
        }
    }

    /**
     * Application interceptor on the shared client: it adds headers to each request and, on a 401,
     * refreshes the token at most once per stale token before replaying the request.
     */
    private class HttpInterceptor implements Interceptor {
        /**
         * A static string constant used as the lock, so concurrent 401 responses from any thread
         * enter the refresh block one at a time.
         */
        private static final String sync = "SYNC";

        private Gson mGson = new Gson();


        /**
         * Clears the user session and publishes a logout analytics event with the session-expired
         * cause; intercept posts it to the main thread.
         */
        private void logout() {
            NitroApplication.getInstance().getUserManager().userLogout();
            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getLogoutEvent(AnalyticPublicationsProvider.LogoutCause.SessionExpired));
        }

        /**
         * Returns a status code from the flavor delegate's synchronous token request; intercept
         * only checks its hundreds digit.
         */
        private int refreshToken() {
            return NitroApplication.getInstance().getFlavorDelegate().getClientTokenSync();
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Response response;
            Request request = chain.request();
            Request.Builder newRequestBuilder = request.newBuilder();
            // The token in use before the request is kept so that, inside the lock, the code can
            // tell whether another thread has already replaced it.
            String oldToken = NitroApplication.getInstance().getSettingsManager().accessToken.getValue();

            // Headers are built from the original request into the copy's builder; the replay
            // after a refresh reuses this same builder.
            NitroApplication.getInstance().getSettingsManager().buildHeaders(newRequestBuilder, request);

            newRequestBuilder.url(request.url());

            Request requestToProceed = newRequestBuilder.build();

            logRequest(requestToProceed);

            response = chain.proceed(requestToProceed);

            if (response.code() == 401) {
                synchronized (sync) {
                    String newToken = NitroApplication.getInstance().getSettingsManager().accessToken.getValue();
                    // Refresh only if the token is empty or still the one this request used.
                    // Example: two requests sent with token A both get 401; the first refreshes to
                    // B, and the second finds B differs from A and reuses B without refreshing.
                    if (TextUtils.isEmpty(newToken) || newToken.equals(oldToken)) {
                        int refreshStatus = refreshToken();
                        // Example: a status of 503 gives 5, so the 401 response is returned with
                        // no logout; 400 gives 4, so a logout is posted and the 401 is still
                        // returned to the caller.
                        if (refreshStatus / 100 != 2) {
                            if (refreshStatus / 100 == 4) {
                                Utils.postOnMainThread(this::logout);
                            }
                            return response;
                        }
                    }

                    // Read again because the refresh, or another thread, may have stored a new
                    // token.
                    newToken = NitroApplication.getInstance().getSettingsManager().accessToken.getValue();

                    if (!TextUtils.isEmpty(newToken)) {
                        // setAuthHeader may leave the header unchanged, when the request carries
                        // the gateway key and the resource flag forbids combining them; the
                        // request is replayed anyway.
                        APIManager.setAuthHeader(newRequestBuilder, newToken, requestToProceed);

                        // The first response is closed before chain.proceed runs again, so its
                        // body and connection are released before the second attempt.
                        response.close();

                        response = chain.proceed(newRequestBuilder.build());
                    }
                }
            }

            // Without a usable token after the refresh, the original 401 response is returned
            // unchanged.
            return response;
        }
    }

    /**
     * Keys of the queue table; only DOWNLOAD exists.
     */
    public enum CALL_TYPE {
        DOWNLOAD,

    }

    /**
     * State of the active download, read and written directly by the outer class.
     * downloadInProgress turns true once a successful response arrives, and from then on pause and
     * cancel stop the transfer through flags instead of cancelling the call.
     */
    public class DownloadOperation implements Serializable {

        private Call<ResponseBody> call;
        private boolean downloadInProgress;

        private DownloadRequest downloadRequest;

        public Call<ResponseBody> getCall() {
            return call;
        }

        public DownloadRequest getDownloadRequest() {
            return downloadRequest;
        }

        public boolean isDownloadInProgress() {
            return downloadInProgress;
        }

        public void setCall(Call<ResponseBody> call) {
            this.call = call;
        }

        public void setDownloadInProgress(boolean downloadInProgress) {
            this.downloadInProgress = downloadInProgress;
        }

        public void setDownloadRequest(DownloadRequest downloadRequest) {
            this.downloadRequest = downloadRequest;
        }
    }

    /**
     * Created eagerly when the class initializes, so the constructor reads the API config at that
     * moment and the settings must already be loaded.
     */
    private static APIManager ourInstance = new APIManager();

    /**
     * Keyed by the names under the config's services object; services whose interface class could
     * not be loaded have no entry.
     */
    private HashMap<String, ServiceLookup> mServiceLookUp = new HashMap<>();

    public static final String KEY_HTTP_STATUS_CODE = "httpStatusCode";
    public static final String KEY_ERROR = "error";

    public static final String KEY_LOGIN_PARAMS = "loginParams";

    private static final String KEY_DEFAULT_PARAMS = "defaultParams";

    private static final String KEY_HOST = "host";
    private static final String KEY_CERTIFICATES = "certificates";
    private static final String KEY_PINNED_CERTIFICATES = "pinnedCertificates";
    // optional field
    private static final String KEY_ISSUER_NAME = "issuer";

    public static final String KEY_INCLUDE_CONTENT_TYPES = "inclContTypes";

    public static final String KEY_INCLUDE_CANCELLED = "inclCancelled";

    public static final String KEY_QUERY = "query";
    public static final String KEY_SERVICES = "services";
    public static final String KEY_BASE_URL = "baseURL";
    public static final String KEY_API_KEY = "apiKey";
    public static final String KEY_LANGUAGE = "lang";
    public static final String KEY_REQUEST_PARAMETERS = "requestParams";
    private static final String KEY_PATH_PREFIX = "pathPrefix";
    private static final String KEY_RESPONSE_ON_BACKGROUND_THREAD = "responseOnBackgroundThread";
    private static final String KEY_NUMBER_OF_RETRIES = "numberOfRetries";

    /**
     * Used both as the BufferedInputStream size and as the size of each chunk read in
     * downloadFile.
     */
    private static final int DATA_SIZE = 4096;

    /**
     * Created lazily by getQueue; always read it through that method.
     */
    private Hashtable<CALL_TYPE, LinkedHashSet<Object>> mQueue;

    private DownloadOperation mCurrentDownload;

    /**
     * Set when a download response succeeds and handed out through getDownloadResponseBody;
     * onDownloadFinished clears it.
     */
    private ResponseBody mDownloadResponseBody;
    private Gson mGson;
    /**
     * Set by pauseDownload and cancelDownload and read by the copy loop in downloadFile and by
     * enqueueDownload; onDownloadFinished resets both.
     */
    private boolean mShouldPause;
    private boolean mShouldCancel;

    /**
     * For each configured service it resolves the interface class, builds a Retrofit instance on
     * the shared client, and stores the proxy with its retry count.
     */
    private APIManager() {
        mGson = new Gson();

        OkHttpClient okHttpClient = buildOkHttpClient();

        JsonObject apiConfig = SettingsManager.getInstance().getAPIConfig();
        JsonObject services = apiConfig.get(KEY_SERVICES).getAsJsonObject();

        for (String serviceName : services.keySet()) {
            JsonObject serviceConfig = services.get(serviceName).getAsJsonObject();

            // A service whose interface class cannot be loaded is logged inside getRetrofitClass
            // and then skipped, so getService later returns null for it.
            Class<Retrofit> retrofitClass = getRetrofitClass(serviceName, serviceConfig);

            if (retrofitClass == null) {
                continue;
            }

            String pathPrefix = serviceConfig.has(KEY_PATH_PREFIX) ? serviceConfig.get(KEY_PATH_PREFIX).getAsString() : null;
            String baseUrl = String.format("%s%s", serviceConfig.get(APIManager.KEY_BASE_URL).getAsString(), pathPrefix != null ? pathPrefix : "");

            // Defaults to false when absent, which leaves Retrofit's default callback executor,
            // the main thread on Android.
            boolean responseOnBackgroundThread = serviceConfig.has(KEY_RESPONSE_ON_BACKGROUND_THREAD) && serviceConfig.get(KEY_RESPONSE_ON_BACKGROUND_THREAD).getAsBoolean();

            int numberOfRetries = serviceConfig.has(KEY_NUMBER_OF_RETRIES) ? serviceConfig.get(KEY_NUMBER_OF_RETRIES).getAsInt() : 0;

            NitroLogger.logDebugFormat("Service %s: %s", serviceName, baseUrl);

            Retrofit.Builder builder = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create());


            // Each such service gets its own single-thread executor, so its callbacks run one
            // after another off the main thread.
            if (responseOnBackgroundThread) {
                builder.callbackExecutor(Executors.newSingleThreadExecutor());
            }

            Retrofit retrofit = builder.build();


            // Retrofit can only create proxies for interfaces, so the loaded class must be one.
            Object serviceImplementation = retrofit.create(retrofitClass);


            ServiceLookup serviceLookup = new ServiceLookup(serviceImplementation);

            serviceLookup.setNumberOfRetries(numberOfRetries);

            mServiceLookUp.put(serviceName, serviceLookup);
        }
    }

    /**
     * Only called when shouldVerifyCertificates found the pinnedCertificates array, so
     * certificates is not null here. Each entry contributes a host and its expected issuer.
     */
    private Interceptor buildCertificateIssuerVerificationInterceptor() {
        CertificateIssuerVerificationInterceptor.Builder builder = new CertificateIssuerVerificationInterceptor.Builder();

        JsonArray certificates = NitroApplication.getInstance().getSettingsManager().getAPIConfig().getAsJsonArray(APIManager.KEY_PINNED_CERTIFICATES);
        for (JsonElement certificate : certificates) {
            String hostname = certificate.getAsJsonObject().get(KEY_HOST).getAsString();
            JsonElement certificatePin = certificate.getAsJsonObject().get(KEY_ISSUER_NAME);
            // The issuer field is optional; entries without one, or with an empty host, add no
            // rule.
            if (certificatePin != null && !TextUtils.isEmpty(hostname))
                builder.add(hostname, certificatePin.getAsString());
        }
        return builder.build();
    }

    /**
     * Returns the default pinner, which pins nothing, when the config lists no entries; otherwise
     * it adds every pin string of every host.
     */
    private CertificatePinner buildHttpsCertificatePinner() {
        CertificatePinner certificatePinnr;

        JsonArray certificateArray = NitroApplication.getInstance().getSettingsManager().getAPIConfig().getAsJsonArray(APIManager.KEY_PINNED_CERTIFICATES);
        if (certificateArray == null || certificateArray.size() == 0)
            return CertificatePinner.DEFAULT;

        CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();

        for (JsonElement o : certificateArray) {
            String hostname = o.getAsJsonObject().get(APIManager.KEY_HOST).getAsString();
            JsonArray pinnedCerts = o.getAsJsonObject().getAsJsonArray(APIManager.KEY_CERTIFICATES);
            // A host entry may carry only an issuer; with no certificates array it adds no pins.
            if (pinnedCerts == null || pinnedCerts.size() == 0) {
                continue;
            }
            for (JsonElement pinnedCert : pinnedCerts) {
                // Each string is passed to OkHttp as written, so it must already be in OkHttp's
                // pin format (hash algorithm prefix and encoded digest).
                certBuilder.add(hostname, pinnedCert.getAsString());
            }
        }
        certificatePinnr = certBuilder.build();

        return certificatePinnr;
    }

    /**
     * HttpInterceptor is added first and so runs outermost; the issuer check sits inside it and
     * also applies to the request replayed after a token refresh.
     */
    private OkHttpClient buildOkHttpClient() {

        HttpInterceptor httpInterceptor = new HttpInterceptor();
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .addInterceptor(httpInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(null);

        // Both certificate checks are enabled only when the pinnedCertificates array exists and is
        // not empty.
        if (shouldVerifyCertificates()) {
            Interceptor certificateIssuerVerification = buildCertificateIssuerVerificationInterceptor();
            okHttpBuilder.addInterceptor(certificateIssuerVerification);
            CertificatePinner pinnedCertificates = buildHttpsCertificatePinner();
            okHttpBuilder.certificatePinner(pinnedCertificates);
        }

        // The TLS 1.2 settings are applied last, after pinning, and only on older API levels.
        return enableTls12OnPreLollipop(okHttpBuilder).build();
    }

    private void clearDownloadQueue() {
        LinkedHashSet<Object> downloadQueue = getQueue().get(CALL_TYPE.DOWNLOAD);
        if (downloadQueue != null && !downloadQueue.isEmpty()) {
            downloadQueue.clear();
        }
    }

    /**
     * Header names are put into a plain map, so a name that repeats keeps only its last value; for
     * example, two Set-Cookie headers leave the second one.
     */
    private HashMap<String, String> convertResponseHeadersToMap(Headers headers) {
        HashMap<String, String> responseHeaders = new HashMap<>();
        if (headers != null && headers.size() != 0)
            for (int i = 0; i < headers.size(); i++) {
                responseHeaders.put(headers.name(i), headers.value(i));
            }
        return responseHeaders;
    }

    /**
     * currentSize is the number of bytes already on disk; the body holds the rest. Example:
     * resuming with 40,000 bytes stored and a contentLength of 60,000 gives a total of 100,000 and
     * a starting progress of 40.
     */
    private void downloadFile(ResponseBody body, final Response<ResponseBody> response, long currentSize) throws IOException {
        int lastSecond = 1;
        int count;
        byte[] data = new byte[DATA_SIZE];
        final long serverAndCurrentSize = body.contentLength() + currentSize;

        InputStream input = new BufferedInputStream(body.byteStream(), DATA_SIZE);

        File defFile = FileUtils.resolveDownloadFile(mCurrentDownload.downloadRequest);
        NitroLogger.logDebugFormat("Download to file : %s", defFile.getAbsolutePath());

        // Appends when resuming from a non-zero offset; otherwise it truncates and writes from the
        // start.
        OutputStream output = new FileOutputStream(defFile, currentSize != 0);

        long startingTime = System.currentTimeMillis();

        int progress = (int) ((currentSize * 100) / serverAndCurrentSize);

        FileDownloadingProgressEvent event = new FileDownloadingProgressEvent(progress, mCurrentDownload.downloadRequest.getArticleId(), serverAndCurrentSize, currentSize);

        while ((count = input.read(data)) != -1) {
            // The flags are checked after a read but before the write, so that last chunk is
            // dropped and the file holds only fully written bytes, which keeps the next resume
            // offset equal to the file length.
            if (mShouldCancel || mShouldPause)
                break;
            currentSize += count;
            progress = (int) ((currentSize * 100) / serverAndCurrentSize);
            NitroLogger.logDebugFormat("Download article id %s with progress %s", mCurrentDownload.downloadRequest.getArticleId(), progress);

            // Posts at most one progress event per whole second elapsed. Example: with lastSecond
            // 2, a chunk at 2.5 s posts and raises lastSecond to 3. The same event object is
            // updated and posted each time.
            if (System.currentTimeMillis() - startingTime > 1000 * lastSecond) {
                // Handle event
                event.setProgress(progress);
                event.setCurrentSize(currentSize);
                EventBus.getDefault().post(event);
                // Next Second
                lastSecond++;
            }

            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        input.close();

        // A cancelled download removes its partial file, while a paused one keeps it so a later
        // Range request can resume from its length.
        if (mShouldCancel) {
            defFile.delete();
        }

        // Called on every exit from the loop, whether the download completed, paused or was
        // cancelled.
        onDownloadHalted(response);
    }

    /**
     * Below API 22 it installs a TLS 1.2 socket factory backed by the platform's default trust
     * store and limits the connection specs. Any exception is logged and the builder is returned
     * with whatever settings were applied before it.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT < 22) {
            try {
                // Use the platform's default trust store
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the default key and trust managers; the
                // trust manager passed to OkHttp below comes from the same default store.
                sc.init(null, null, null);


                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), (X509TrustManager) trustManagers[0]);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // Spec order: TLS 1.2 only first, then the wider compatible spec, then cleartext
                // for plain http URLs.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                NitroLogger.logError("OkHttpTLSCompat Error while setting TLS 1.2 = " + exc);
            }
        }

        return client;
    }

    /***
     * Create parameters hashmap and replace the Values with values found on body object
     *
     * @param valuePaths : KeyValues of Search path
     * @param body       : Values of Search part
     * @return : HashMap<String, String>
     */
    public static HashMap<String, String> generateStructureCustomParams(HashMap<String, String> valuePaths, HashMap<String, Object> body) {
        // When Utils.getValueByPath finds a value for key K with map value V, the result maps V to
        // that value's text; otherwise K to V is copied. Since the keys change, entries can
        // overwrite one another, and the HashMap's iteration order decides which one wins.
        HashMap<String, String> subParams = new HashMap<>();
        if (valuePaths == null || body == null)
            return subParams;

        for (Map.Entry<String, String> param : valuePaths.entrySet()) {
            Object path = Utils.getValueByPath(body, param.getKey());

            if (path != null) {
                // The coming value was found
                subParams.put(param.getValue(), path.toString());
            } else {
                // Not found, keep the original entry
                subParams.put(param.getKey(), param.getValue());
            }
        }

        return subParams;
    }

    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    /**
     * Adds default params when the caller passed no params map, finds the proxy method by
     * reflection and invokes it. Any failure is reported to the callback with status -2 and null
     * is returned.
     */
    private Call<ResponseBody> getCall(String serviceName, String methodName, ApiManagerCallback callback, Object... args) {
        try {
            ServiceLookup serviceLookup = mServiceLookUp.get(serviceName);

            // Example: args ("42") and defaults {lang: en} become ("42", {lang: en}). A service
            // without defaultParams leaves args unchanged, and a service missing from the config
            // gets an empty map appended.
            if (args.length == 0 || !(args[args.length - 1] instanceof HashMap)) {
                // Append the default params of the service when no params map was passed

                HashMap<String, String> defaultParamsForService = getDefaultParamsForService(serviceName);

                if (defaultParamsForService != null) {
                    Object[] newArgs = Arrays.copyOf(args, args.length + 1);
                    newArgs[args.length] = defaultParamsForService;
                    args = newArgs;
                }
            }

            // getDeclaredMethod matches declared parameter types exactly, so the classes derived
            // from the argument objects must equal those in the service interface.
            Method method = getMethodToInvoke(false, methodName, serviceName, args);

            NitroLogger.logDebug("Call " + serviceName + "/" + methodName + "(" + TextUtils.join(",", args) + ")");

            return (Call<ResponseBody>) method.invoke(serviceLookup.getService(), args);

        } catch (Exception e) {
            // -2 marks a call that could not be built, unlike -1, which performCall uses for
            // transport failures.
            NitroLogger.logErrorThrowable(e, e.getMessage());
            if (callback != null)
                callback.onResult(null, new HashMap<>(), null, e, -2);
        }

        return null;
    }

    /**
     * Defaults go in first and given params overwrite them. Example: defaults {lang: en, page: 1}
     * and given {page: 3} give {lang: en, page: 3}. givenParams must not be null.
     */
    public static HashMap<String, String> getCustomParamsForService(String service, HashMap<String, String> givenParams) {
        HashMap<String, String> finalParams = new HashMap<>();

        HashMap<String, String> defaultParams = getDefaultParamsForService(service);
        if (defaultParams != null) {
            finalParams.putAll(defaultParams);
        }
        finalParams.putAll(givenParams);

        return finalParams;
    }

    /**
     * Three outcomes: an empty map for a service missing from the config, null for a known service
     * without defaultParams, and the parsed map otherwise.
     */
    public static HashMap<String, String> getDefaultParamsForService(String service) {
        JsonObject settings = NitroApplication.getInstance().getSettingsManager().getAPIConfig();
        JsonObject services = settings.get(APIManager.KEY_SERVICES).getAsJsonObject();

        // We start by the defaults values
        if (!services.has(service)) {
            return new HashMap<>();
        }

        if (services.get(service).getAsJsonObject().has(KEY_DEFAULT_PARAMS)) {
            return getDefaultParamsForService(service, KEY_DEFAULT_PARAMS);
        } else {
            return null;
        }
    }

    public static APIManager getInstance() {
        return ourInstance;
    }

    /**
     * For downloads the type array is one slot longer and its last slot is set to String, matching
     * the Range value that enqueueDownload appends. With null args a download method has a single
     * String parameter.
     */
    private Method getMethodToInvoke(boolean download, String methodName, String serviceName, Object... args) throws NoSuchMethodException {
        Class[] types = null;
        if (args != null) {
            int size = download ? args.length + 1 : args.length;
            types = Utils.getParameterTypes(size, args);
        }

        if (download) {
            if (types == null) types = new Class[1];
            types[types.length - 1] = String.class;
        }

        ServiceLookup serviceLookup = mServiceLookUp.get(serviceName);

        HashMap<String, Method> methodCache = serviceLookup.getMethodCache();
        // The cache is keyed by method name only and is checked before reflection. An unknown
        // service name leaves serviceLookup null and this method throws; both callers catch and
        // report that.
        Method methodToInvoke = methodCache.get(methodName);

        if (methodToInvoke == null) {
            methodToInvoke = serviceLookup.getService().getClass().getDeclaredMethod(methodName, types);
        }
        return methodToInvoke;
    }

    /**
     * Unknown services get 0, so shouldRetry always returns false for them.
     */
    private int getNumberOfRetries(String serviceName) {
        ServiceLookup serviceLookup = mServiceLookUp.get(serviceName);
        return serviceLookup != null ? serviceLookup.getNumberOfRetries() : 0;
    }

    /**
     * Copies the body into a buffer only to log it as UTF-8 text; a null body or a write failure
     * yields the placeholder text.
     */
    private String getRequestBody(RequestBody body) {
        if (body == null) return "Empty Body";
        Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            return "Empty Body";
        }
    }

    // Method to get config details for a given Request for a Service
    public static JsonObject getRequestConfig(String serviceName, String requestName) {
        // Walks services, then the service, then requestParams, then the request name, and returns
        // null as soon as any level is missing.
        JsonObject settings = NitroApplication.getInstance().getSettingsManager().getAPIConfig();
        JsonObject services = settings.getAsJsonObject(KEY_SERVICES);

        if (services == null) {
            return null;
        }

        // Retrieve the individual Service from the services element
        JsonObject requestedService = services.getAsJsonObject(serviceName);

        if (requestedService == null) {
            return null;
        }

        // Retrieve the requestParams element
        JsonObject requestParams = requestedService.getAsJsonObject(KEY_REQUEST_PARAMETERS);

        if (requestParams == null) {
            return null;
        }

        // Retrieve the details from the requestParams object for a given Request
        JsonObject requestedParam = requestParams.getAsJsonObject(requestName);

        return requestedParam;
    }

    /**
     * The service name becomes a class name by capitalizing its first letter and adding "Service",
     * with "lcmWeb" mapped to "lcm". Example: "lcmWeb" gives LcmService and "catalog" gives
     * CatalogService.
     */
    private Class<Retrofit> getRetrofitClass(String serviceName, JsonObject settingsObject) {
        // Resolve the service interface class from the service name
        String clazzName = serviceName;
        if (clazzName.equals("lcmWeb")) clazzName = "lcm";
        String tmp = clazzName.substring(0, 1).toUpperCase() + clazzName.substring(1);
        final String className = tmp + "Service";

        // Configure custom service apis packageName if it is needed
        JsonElement packageNameElement = settingsObject.get("packageName");
        // The package string is joined directly to the class name, so a configured packageName
        // must end with a dot, as the default does.
        String packageName = packageNameElement != null ? packageNameElement.getAsString() : "com.quaravex.nitro.api.";

        Class<Retrofit> retrofitClass = null;

        try {
            // Loaded without initialization; a missing class is logged and null is returned, which
            // makes the constructor skip the service.
            retrofitClass = (Class<Retrofit>) Class.forName(packageName + className, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            NitroLogger.logErrorThrowable(e, e.getMessage());
        }
        return retrofitClass;
    }

    // Method to get config details for a given service
    public static JsonObject getServiceConfig(String serviceName) {
        // Returns null when the services object or the named service is absent.
        JsonObject settings = NitroApplication.getInstance().getSettingsManager().getAPIConfig();
        JsonObject services = settings.getAsJsonObject(KEY_SERVICES);

        if (services == null) {
            return null;
        }

        // Retrieve the individual Service from the services element
        JsonObject requestedService = services.getAsJsonObject(serviceName);

        return requestedService;
    }

    /**
     * UnknownHostException is counted with the timeouts, so a DNS failure is also retried by both
     * performCall variants.
     */
    public static boolean isTimeOutException(Throwable throwable) {
        return throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException || throwable instanceof UnknownHostException;
    }

    /**
     * The Authorization header is removed only from the logged copy of the headers; the request
     * itself is unchanged.
     */
    private void logRequest(Request request) {
        if (request == null) {
            return;
        }
        NitroLogger.logDebug(String.format(
                "HTTP-Request-%1s: %2$s \n" +
                        "-- Headers: \n%3$s\n" +
                        "-- Body: \n%4$s\n",

                request.method(),
                request.url().toString(),
                request.headers().newBuilder().removeAll("Authorization").build().toString(),
                getRequestBody(request.body())));
    }

    /**
     * Logs the already-parsed body object, because the response body stream can only be read once.
     */
    private void logResponse(Call<ResponseBody> call, Response<ResponseBody> response, Object body) {

        if (call == null || response == null) {
            return;
        }
        NitroLogger.logDebug(String.format(
                "HTTP-Response: %1$s \n" +
                        "-- Status Code: %2$s \n" +
                        "-- Headers: \n%3$s\n" +
                        "-- Body: \n%4$s\n",

                call.request().url(),
                response.raw().code(),
                response.headers(),
                body != null ? body : "Empty Body"));
    }

    /**
     * Marks the article's DOWNLOADING operation as failed, tells the request's callback, then
     * moves on to the next queued download.
     */
    private void notifyDownloadFailed(Call<?> call, Object error, DownloadRequest downloadRequest, int statusCode) {

        Library.getStateManager().failOperation(downloadRequest.getArticleData(), ArticleState.DOWNLOADING);

        notifyCallback(downloadRequest, call, null, error, statusCode);
        onDownloadFinished();
    }

    /**
     * A paused or cancelled download is reported with status 200 and its operation is not marked
     * finished; a completed one is marked finished and reported with the response code. The error
     * is always null.
     */
    private void onDownloadHalted(Response<ResponseBody> response) {
        int statusCode = response.raw().code();
        Object error = null;
        if (mShouldCancel || mShouldPause) {
            statusCode = 200;
        } else {
            Library.getStateManager().finishOperation(mCurrentDownload.downloadRequest.getArticleData(), ArticleState.DOWNLOADING);
        }
        notifyCallback(mCurrentDownload.downloadRequest, mCurrentDownload.call, null, error, statusCode);
        onDownloadFinished();
    }

    /**
     * Removes the first queued request with the same article id, then notifies the callback with
     * 200 even if nothing matched.
     */
    private void removeDownloadItemFromQueue(DownloadRequest downloadRequest) {
        LinkedHashSet<Object> downloadQueue = getQueue().get(CALL_TYPE.DOWNLOAD);
        if (downloadQueue != null && !downloadQueue.isEmpty()) {
            for (Object object : downloadQueue) {
                DownloadRequest qDownloadRequest = (DownloadRequest) object;
                if (qDownloadRequest.getArticleId().equals(downloadRequest.getArticleId())) {
                    downloadQueue.remove(qDownloadRequest);
                    // Breaking right after the removal is required: continuing the loop over a set
                    // modified during iteration would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        notifyCallback(downloadRequest, null, null, null, 200);
    }

    /**
     * Sets, replacing any earlier value, a Bearer Authorization header. It is skipped when the
     * token is empty, or when the original request carries the gateway key and the
     * can_use_token_with_gateway_key resource is false.
     */
    public static void setAuthHeader(Request.Builder request, String header, Request origin) {
        if (TextUtils.isEmpty(header)) return;

        boolean canUseTokenWithGatewayKey = NitroApplication.getInstance().getResources().getBoolean(R.bool.can_use_token_with_gateway_key);
        boolean originRequestContainsApiKey = origin.headers().get("X-MM-GATEWAY-KEY") != null;

        if (canUseTokenWithGatewayKey || !originRequestContainsApiKey)
            request.header("Authorization", String.format("Bearer %s", header));
    }

    /**
     * True while the attempt count is below the service's configured retries; see the performCall
     * loops for how counts turn into attempts.
     */
    private boolean shouldRetry(int numberOfRetries, String serviceName) {
        NitroLogger.logInfoFormat("number of Retries for Service %s is %s", serviceName, numberOfRetries);
        return numberOfRetries < getNumberOfRetries(serviceName);
    }

    private boolean shouldVerifyCertificates() {
        JsonArray certificateArray = NitroApplication.getInstance().getSettingsManager().getAPIConfig().getAsJsonArray(APIManager.KEY_PINNED_CERTIFICATES);
        return certificateArray != null && certificateArray.size() > 0;
    }

    /**
     * Does nothing when no download is active, even if requests are queued.
     */
    public void cancelAllDownloads() {
        if (mCurrentDownload == null) return;
        LinkedHashSet<Object> downloadQueue = getQueue().get(CALL_TYPE.DOWNLOAD);
        if (downloadQueue != null) {
            // Iterates over a copy because cancelDownload removes each request from the live set.
            for (Object queued : new ArrayList<>(downloadQueue)) {
                cancelDownload((DownloadRequest) queued);
            }
        }
        cancelDownload(mCurrentDownload.downloadRequest);
        clearDownloadQueue();
    }

    /**
     * A queued request is removed from the queue and notified at once. For the active one, the
     * call is cancelled only if it hasn't run yet; otherwise the cancel flag stops the copy loop,
     * and the foreground service gets the cancel action.
     */
    public void cancelDownload(DownloadRequest downloadRequest) {
        if (downloadRequest == null) {
            NitroLogger.logDebug("cancel Download with null download request");
            return;
        }
        NitroLogger.logDebugFormat("cancel download article id %s", downloadRequest.getArticleId());
        Library.getStateManager().cancelOperation(downloadRequest.getArticleData(), ArticleState.DOWNLOADING);
        if (mCurrentDownload == null || !mCurrentDownload.downloadRequest.getArticleId().equals(downloadRequest.getArticleId())) {
            NitroLogger.logDebugFormat("cancel download remove from Queue article id %s", downloadRequest.getArticleId());
            removeDownloadItemFromQueue(downloadRequest);
        } else {
            if (!mCurrentDownload.downloadInProgress && mCurrentDownload.call != null && !mCurrentDownload.call.isExecuted()) {
                if (mCurrentDownload.call != null && !mCurrentDownload.call.isCanceled()) {
                    mCurrentDownload.call.cancel();
                }
            }
            NitroLogger.logDebugFormat("cancel download article id %s", downloadRequest.getArticleId());
            // The requester's callback replaces the active request's callback, so whoever
            // cancelled receives the final result.
            mCurrentDownload.downloadRequest.setCallback(downloadRequest.getCallback());
            mShouldCancel = true;
            DownloadForegroundService.startDownloadService(getApplicationContext(), -1, 0, DownloadForegroundService.CANCEL_ACTION);
        }

    }

    public void enqueueDownload(DownloadRequest downloadRequest) {
        enqueueDownload(downloadRequest, true);
    }

    public DownloadOperation getCurrentDownload() {
        return mCurrentDownload;
    }

    public ResponseBody getDownloadResponseBody() {
        return mDownloadResponseBody;
    }

    /**
     * Lazily creates the table, so callers never get null.
     */
    public Hashtable<CALL_TYPE, LinkedHashSet<Object>> getQueue() {
        if (mQueue == null) {
            mQueue = new Hashtable<>();
        }
        return mQueue;
    }

    /**
     * Builds an OAuth2 token request body: the refresh_token grant when a refresh token is given,
     * otherwise client_credentials. clientCredentials is true exactly when refreshToken is
     * non-null.
     */
    public HashMap<String, Object> getRequestBodyHashMap(String refreshToken) {
        HashMap<String, Object> body = new HashMap<>();

        boolean clientCredentials = refreshToken != null; // If there is a refreshToken let's change it to refresh_token instead of client_credentials

        body.put("grant_type", clientCredentials ? "refresh_token" : "client_credentials");
        body.put("client_id", NitroApplication.getInstance().getSettingsManager().clientId.getValue());
        body.put("client_secret", NitroApplication.getInstance().getSettingsManager().clientSecret.getValue());

        if (refreshToken != null)
            body.put("refresh_token", refreshToken);

        return body;
    }

    public Object getService(String serviceName) {
        ServiceLookup serviceLookup = mServiceLookUp.get(serviceName);
        return serviceLookup != null ? serviceLookup.getService() : null;
    }

    /**
     * Does nothing without a callback; download notifications always pass null headers.
     */
    public void notifyCallback(DownloadRequest downloadRequest, Call<?> call, Object body, Object error, int statusCode) {
        if (downloadRequest == null || downloadRequest.getCallback() == null) return;
        downloadRequest.getCallback().onResult(call, null, body, error, statusCode);
    }

    public void onDownloadFailed(Call<?> call, Throwable error, DownloadRequest downloadRequest, int statusCode) {
        if (error != null) {
            NitroLogger.logErrorThrowable(error, error.getMessage());
        }
        notifyDownloadFailed(call, error, downloadRequest, statusCode);

    }

    public void onDownloadFailed(Call<?> call, String error, DownloadRequest downloadRequest, int statusCode) {
        if (!TextUtils.isEmpty(error)) {
            NitroLogger.logError(error);
        }
        notifyDownloadFailed(call, error, downloadRequest, statusCode);
    }

    /**
     * Clears the active download and both flags, then starts the first queued request. Resumed
     * requests keep their file, so only those continue with a Range header.
     */
    public void onDownloadFinished() {

        mCurrentDownload = null;
        mShouldPause = false;
        mShouldCancel = false;
        mDownloadResponseBody = null;
        if (getQueue() == null || getQueue().isEmpty() || getQueue().get(CALL_TYPE.DOWNLOAD) == null || getQueue().get(CALL_TYPE.DOWNLOAD).isEmpty()) {
            return;
        }

        DownloadRequest downloadRequest = (DownloadRequest) popQueueItem(CALL_TYPE.DOWNLOAD, 0);
        enqueueDownload(downloadRequest, !downloadRequest.isResume());
    }

    /**
     * Blocking call with timeout retries. It returns the first response that isn't a timeout, null
     * when the call couldn't be built, or whatever it holds when a non-timeout exception occurs.
     */
    public Response<ResponseBody> performCall(String serviceName, String method, Object... args) {
        Response<ResponseBody> response = null;
        Call<ResponseBody> call = getCall(serviceName, method, null, args);
        if (call == null) return response;

        int numberOfRetries = 0;
        // The call is always made once, then repeated while retries are left
        while (shouldRetry(numberOfRetries, serviceName) || numberOfRetries == 0) {
            if (numberOfRetries != 0) {
                // A Retrofit call can execute only once, so each retry runs a clone.
                call = call.clone();
            }
            try {
                response = call.execute();
                if (response == null)
                    return response;
                // Codes that HttpStatusChecks.isTimeout accepts count as an attempt; any other
                // code is returned at once.
                if (HttpStatusChecks.isTimeout(response.code())) {
                    numberOfRetries++;
                } else
                    return response;
            } catch (Exception e) {
                NitroLogger.logErrorThrowable(e, e.getMessage());
                if (isTimeOutException(e)) {
                    numberOfRetries++;
                } else
                    return response;
            }
        }

        return response;
    }

    /**
     * Like cancelDownload, but the partial file is kept. When the active call hasn't run yet, it
     * is cancelled and dropped before the pause flag and the service's pause action are set.
     */
    public void pauseDownload(DownloadRequest downloadRequest) {

        if (mCurrentDownload == null || downloadRequest == null) return;
        Library.getStateManager().pauseOperation(downloadRequest.getArticleData(), ArticleState.DOWNLOADING);
        if (!mCurrentDownload.downloadRequest.getArticleId().equals(downloadRequest.getArticleId())) {
            NitroLogger.logDebugFormat("pause Download with article id %s by removing from queue", downloadRequest.getArticleId());
            removeDownloadItemFromQueue(downloadRequest);
        } else {
            NitroLogger.logDebugFormat("pause Download with article id %s", downloadRequest.getArticleId());
            if (!mCurrentDownload.downloadInProgress && mCurrentDownload.call != null && !mCurrentDownload.call.isExecuted()) {
                if (mCurrentDownload.call != null && !mCurrentDownload.call.isCanceled()) {
                    mCurrentDownload.call.cancel();
                }
                mCurrentDownload.call = null;
                NitroLogger.logDebugFormat("pause Download not started with article id %s", downloadRequest.getArticleId());
            }
            mCurrentDownload.downloadRequest.setCallback(downloadRequest.getCallback());
            mShouldPause = true;
            DownloadForegroundService.startDownloadService(getApplicationContext(), -1, 0, DownloadForegroundService.PAUSE_ACTION);
        }
    }

    /**
     * Asynchronous variant: the anonymous callback holds the attempt count, and each retry
     * enqueues a clone of the first call with this same callback, so the count carries across
     * attempts.
     */
    public Call<?> performCall(String serviceName, String method, final ApiManagerCallback callback, Object... args) {
        final Call<ResponseBody> result = getCall(serviceName, method, callback, args);

        if (result == null) return null;

        result.enqueue(new Callback<ResponseBody>() {
            int numberOfRetries = 0;

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                if (error != null) {
                    NitroLogger.logErrorThrowable(error, error.getMessage());
                }

                // The count rises before the check. Example: with numberOfRetries 2, the first
                // timeout gives 1 < 2 and retries, and the second gives 2, so the failure goes to
                // the callback with -1.
                if (isTimeOutException(error)) {
                    numberOfRetries++;
                    if (shouldRetry(numberOfRetries, serviceName)) {
                        result.clone().enqueue(this);
                    } else {
                        callback.onResult(call, new HashMap<>(), null, error, -1);
                    }
                } else {
                    callback.onResult(call, new HashMap<>(), null, error, -1);
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // When retries run out, the timeout response is not retried and falls through
                    // to be delivered like any other response.
                    if (response != null && HttpStatusChecks.isTimeout(response.code())) {
                        numberOfRetries++;
                        if (shouldRetry(numberOfRetries, serviceName)) {
                            result.clone().enqueue(this);
                            return;
                        }
                    }
                    ResponseBody body;
                    // Error responses are parsed as well, so the callback receives the server's
                    // error payload with a null error.
                    if (response.body() != null) {
                        body = response.body();
                    } else {
                        body = response.errorBody();
                    }
                    Object object = null;
                    // A body of length 0 yields a null object; otherwise JSONTokener reads the
                    // first JSON value, and objects and arrays are turned into Gson trees before
                    // delivery.
                    if (body != null && body.contentLength() != 0) {
                        object = new JSONTokener(body.string()).nextValue();
                    }

                    logResponse(call, response, object);

                    if (object instanceof JSONObject)
                        object = mGson.fromJson(object.toString(), JsonObject.class);
                    else if (object instanceof JSONArray)
                        object = mGson.fromJson(object.toString(), JsonArray.class);

                    // Non-2xx codes also arrive here; callers must check statusCode themselves.
                    callback.onResult(call, convertResponseHeadersToMap(response.headers()), object, null, response.raw().code());

                } catch (IOException ioException) {
                    NitroLogger.logErrorThrowable(ioException, ioException.getMessage());
                    callback.onResult(call, convertResponseHeadersToMap(response.headers()), null, ioException, response.raw().code());
                } catch (Exception e) {
                    NitroLogger.logErrorThrowable(e, e.getMessage());
                    // A timeout raised while reading the body is retried under the same count as
                    // the other paths.
                    if (isTimeOutException(e)) {
                        numberOfRetries++;
                        if (shouldRetry(numberOfRetries, serviceName)) {
                            result.clone().enqueue(this);
                        } else {
                            callback.onResult(call, convertResponseHeadersToMap(response.headers()), null, e, response.raw().code());
                        }
                    } else {
                        callback.onResult(call, convertResponseHeadersToMap(response.headers()), null, e, response.raw().code());
                    }
                }
            }
        });

        return result;
    }

    /**
     * Wraps the caller's delegate so each outcome is forwarded unchanged, then has the flavor
     * delegate load the URL into the view.
     */
    public void performWebViewCall(RenderableWebView webView, String urlString, final WebViewClientDelegate callback) {
        webView.setDelegate(new WebViewClientDelegate() {
            @Override
            public void onCanceled(String token, HashMap<String, Object> additionalInfo) {
                callback.onCanceled(token, additionalInfo);
            }

            @Override
            public void onFailed(String token, HashMap<String, Object> additionalInfo) {
                callback.onFailed(token, additionalInfo);
            }

            @Override
            public void onSuccess(String token, HashMap<String, Object> additionalInfo) {
                callback.onSuccess(token, additionalInfo);
            }
        });

        NitroApplication.getInstance().getFlavorDelegate().loadRenderableWebView(webView, urlString);
    }

    /**
     * position counts in insertion order. Returns null when it is out of range; the queue must
     * already hold a set for callType, which onDownloadFinished checks before calling.
     */
    public Object popQueueItem(CALL_TYPE callType, int position) {
        if (callType == null) return null;

        LinkedHashSet<Object> objects = getQueue().get(callType);
        List<Object> objectList = new ArrayList<>(objects);
        if (position < objectList.size()) {
            Object object = objectList.get(position);
            objects.remove(object);
            return object;
        }

        return null;
    }

    /**
     * Marks the request as a resume and keeps the file already on disk, so the request is sent
     * with a Range header from its length.
     */
    public void resumeDownload(DownloadRequest request) {
        NitroLogger.logDebugFormat("resume Download for article id %s", request.getArticleId());
        request.setResume(true);
        enqueueDownload(request, false);
    }

    /**
     * While another article is downloading, a new article is queued and its state started. A
     * request for the article already downloading is ignored, and the set's equality decides
     * whether a queued request counts as a duplicate.
     */
    public void enqueueDownload(final DownloadRequest downloadRequest, final boolean deletePreviousFile) {
        NitroLogger.logDebug(" start Download");
        if (mCurrentDownload != null) {
            if (!mCurrentDownload.downloadRequest.getArticleId().equals(downloadRequest.getArticleId())) {
                LinkedHashSet<Object> objects = getQueue().get(CALL_TYPE.DOWNLOAD);
                if (objects == null) {
                    objects = new LinkedHashSet<>();
                }
                objects.add(downloadRequest);
                getQueue().put(CALL_TYPE.DOWNLOAD, objects);
                NitroLogger.logDebugFormat("Queue Download for article id %s", downloadRequest.getArticleId());
                Library.getStateManager().startOperation(downloadRequest.getArticleData(), ArticleState.DOWNLOADING);
            }
            return;
        }

        try {
            NitroLogger.logDebugFormat("start Download for article id %s", downloadRequest.getArticleId());
            Library.getStateManager().startOperation(downloadRequest.getArticleData(), ArticleState.DOWNLOADING);
            File downloadFile = FileUtils.resolveDownloadFile(downloadRequest);
            long receivedTotalBytes = 0;
            String range = null;
            // Example: a 40,000-byte file kept for a resume gives "bytes=40000-". An empty file, a
            // missing file or deletePreviousFile leaves range null, which requests the whole file.
            if (downloadFile.exists() && downloadFile.length() > 0 && !deletePreviousFile) {
                receivedTotalBytes = downloadFile.length();
                range = "bytes=" + receivedTotalBytes + "-";
            }
            // The request's service name is passed as the method name and its service type as the
            // service key, in this order.
            Method method = getMethodToInvoke(true, downloadRequest.getServiceName(), downloadRequest.getServiceType(), downloadRequest.getParams());
            NitroLogger.logDebugFormat("start Download %s with range %s", downloadRequest.getArticleId(), range);

            Object[] passedParams;
            if (downloadRequest.getParams() == null) {
                passedParams = new Object[1];
            } else {
                passedParams = new Object[downloadRequest.getParams().length + 1];
                System.arraycopy(downloadRequest.getParams(), 0, passedParams, 0, downloadRequest.getParams().length);
            }
            // The Range value always fills the extra last slot, so the interface method must take
            // a trailing String that accepts null.
            passedParams[passedParams.length - 1] = range;

            ServiceLookup serviceLookup = mServiceLookUp.get(downloadRequest.getServiceType());
            mCurrentDownload = new DownloadOperation();
            mCurrentDownload.downloadRequest = downloadRequest;
            mCurrentDownload.call = (Call<ResponseBody>) method.invoke(serviceLookup.getService(), passedParams);

            // If a pause or cancel flag is already set, the call is not enqueued; the flags are
            // cleared and the request is reported as failed with 200.
            if (!mShouldCancel && !mShouldPause) {
                final long finalReceivedTotalBytes = receivedTotalBytes;
                mCurrentDownload.call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (call.isCanceled()) {
                            NitroLogger.logDebugFormat("request was cancelled for article id %s", downloadRequest.getArticleId());
                            onDownloadFailed(call, t, downloadRequest, 200);
                        } else {
                            // unknown error
                            onDownloadFailed(call, t, downloadRequest, -1);
                        }
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        try {
                            if (response.isSuccessful()) {
                                // Keeps the body for the foreground service, which is started with
                                // the response code and the bytes already on disk.
                                mDownloadResponseBody = response.body() != null ? response.body() : response.errorBody();
                                mCurrentDownload.downloadInProgress = true;
                                DownloadForegroundService.startDownloadService(getApplicationContext(), response.raw().code(), finalReceivedTotalBytes, DownloadForegroundService.DOWNLOAD_ACTION);
                            } else {
                                // Error bodies are read as JSON objects with error and message
                                // fields; a body that isn't valid JSON throws and goes to the
                                // catch below.
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                String errorMessage = String.format("Download failed for articleId %s, with error: %s and message: %s", downloadRequest.getArticleId(), jsonObject.optString(KEY_ERROR), jsonObject.opt("message"));
                                onDownloadFailed(call, errorMessage, downloadRequest, response.raw().code());
                            }
                        } catch (Exception e) {
                            onDownloadFailed(null, e, downloadRequest, response.raw().code());
                        }
                    }
                });

            } else {
                mShouldPause = false;
                mShouldCancel = false;
                onDownloadFailed(null, "Download Cancelled Or Paused", downloadRequest, 200);
            }
        } catch (Exception e) {
            // -2 marks failures before any request went out, such as a reflection error or an
            // unknown service.
            onDownloadFailed(null, e, downloadRequest, -2);
        }
    }

    /**
     * Looks up any named object under a service; same three outcomes as the one-argument overload:
     * an empty map, null, or the converted map.
     */
    public static HashMap<String, String> getDefaultParamsForService(String service, String defaultParams) {
        JsonObject settings = NitroApplication.getInstance().getSettingsManager().getAPIConfig();
        JsonObject services = settings.get(APIManager.KEY_SERVICES).getAsJsonObject();

        // We start by the defaults values
        if (!services.has(service)) {
            return new HashMap<>();
        }

        JsonObject serviceObject = services.get(service).getAsJsonObject();

        if (serviceObject.has(defaultParams)) {
            return Utils.toMap(serviceObject.get(defaultParams).getAsJsonObject());
        } else {
            return null;
        }
    }

    /**
     * Acts only on the active download; queued requests with that article id are left alone.
     */
    public void cancelDownload(String articleId) {
        if (mCurrentDownload == null) return;
        String articleId1 = mCurrentDownload.downloadRequest.getArticleId();
        if (articleId1.equals(articleId)) {
            cancelDownload(mCurrentDownload.downloadRequest);
        }
    }

    /**
     * Serializable, so it can travel with objects that are serialized. Status codes of -1 and -2
     * come from this class's failure paths; headers are null for download notifications.
     */
    public interface ApiManagerCallback extends Serializable {

        int NO_ENOUGH_DISK_SPACE = -10;
        int EXTERNAL_STORAGE_NOT_WRITABLE = -20;

        void onResult(Call<?> call, HashMap<String, String> headers, Object body, Object error, int statusCode);
    }
}
