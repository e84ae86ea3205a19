package com.quaravex.nitro.download;

import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.tools.NotificationHelper;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds and provides access to all values required for downloading files.
 */
@SuppressWarnings("unchecked")
public class DownloadRequest implements Serializable {

    //------------------------------------------------KEYS----------------------------------------------------------
    private static final String ARTICLE_DATA_KEY = "articleData";
    private static final String CONTENT_TYPE_KEY = "contentType";
    private static final String CALL_BACK_KEY = "callBack";
    private static final String FILE_EXTENSION_KEY = "fileExtension";
    private static final String FULL_URL_KEY = "fullURL";
    private static final String SERVICE_TYPE_KEY = "serviceType";
    private static final String SERVICE_NAME_KEY = "serviceName";
    private static final String SAVED_EXTERNAL_KEY = "saveExternal";
    private static final String POST_DOWNLOAD_PROCESSOR_KEY = "postDownloadProcessor";
    private static final String DESTINATION_FILE_PATH_KEY = "destinationFilePath";

    //-------------------------------------------ENUMS--------------------------------------------------------------

    /**
     * All download operations
     */
    public enum DownloadOperation {
        START, PAUSE, RESUME, CANCEL
    }

    public enum DownloadError {
        NULL_GATEWAY_KEY, NULL_WALLET_ARTICLE_ID, NULL_DEVICE_ID
    }

    public enum FileExtension {
        APK, MP3, ZIP;

        public String toString() {
            switch (this) {
                case APK:
                    return "apk";
                case MP3:
                    return "mp3";
                case ZIP:
                    return "zip";
                default:
                    return null;
            }
        }
    }

    public enum ContentType {
        GAME, VIDEO
    }

    //------------------------------------------------FIELDS----------------------------------------------------------
    private HashMap<String, Object> mArticleData;
    private ContentType mContentType;
    private FileExtension mFileExtension;
    private APIManager.ApiManagerCallback mCallback;
    private String mServiceType;
    private String mServiceName;
    private Object[] mParams;
    private boolean mResume;
    private String mUrl;
    private boolean mSavedExternal;
    private NotificationHelper.DownloadKind mNotification;
    private String mNotificationTitle;
    private String destinationFilePath;
    private PostDownloadProcessor postDownloadProcessor;

    /**
     * Sets post download processor.
     *
     * @param postDownloadProcessor the post download processor
     */
    public void setPostDownloadProcessor(PostDownloadProcessor postDownloadProcessor) {
        this.postDownloadProcessor = postDownloadProcessor;
    }

    /**
     * Instantiates a new Download request from bundle data.
     *
     * @param bundleMap the bundle map
     * @return the downloadRequest
     */
    public static DownloadRequest createDownloadRequest(HashMap<String, Object> bundleMap, APIManager.ApiManagerCallback callback) {
        return createDownloadRequest(bundleMap, callback, NotificationHelper.DownloadKind.NORMAL_DOWNLOAD, null);
    }

    /**
     * Instantiates a new Download request from bundle data.
     *
     * @param bundleMap         the bundle map
     * @param callback          the callback : Optional
     * @param notification      the notification
     * @param notificationTitle the notification title
     * @return the downloadRequest
     */
    public static DownloadRequest createDownloadRequest(HashMap<String, Object> bundleMap, APIManager.ApiManagerCallback callback, NotificationHelper.DownloadKind notification, String notificationTitle) {
        final HashMap<String, Object> tmpHashMap = new HashMap<>();
        // The key is stored even when "fullDeliveryUrl" is missing. It is then present with a null
        // value, which still sends the request down the dynamic URL branch.
        tmpHashMap.put(FULL_URL_KEY, bundleMap.get("fullDeliveryUrl"));
        tmpHashMap.put(CALL_BACK_KEY, callback);
        tmpHashMap.put(ARTICLE_DATA_KEY, bundleMap);
        tmpHashMap.put(FILE_EXTENSION_KEY, FileExtension.APK);

        return createDownloadRequest(tmpHashMap, notification, notificationTitle);
    }

    /**
     * Like the four-argument overload, but it also records the content type, and a VIDEO request
     * gets no file extension.
     */
    public static DownloadRequest createDownloadRequest(HashMap<String, Object> bundleMap, APIManager.ApiManagerCallback callback, NotificationHelper.DownloadKind notification, String notificationTitle, ContentType contentType) {
        final HashMap<String, Object> tmpHashMap = new HashMap<>();
        tmpHashMap.put(FULL_URL_KEY, bundleMap.get("fullDeliveryUrl"));
        tmpHashMap.put(CALL_BACK_KEY, callback);
        tmpHashMap.put(ARTICLE_DATA_KEY, bundleMap);
        tmpHashMap.put(CONTENT_TYPE_KEY, contentType);

        // A null contentType is not VIDEO, so it still gets APK.
        if (!ContentType.VIDEO.equals(contentType)) {
            tmpHashMap.put(FILE_EXTENSION_KEY, FileExtension.APK);
        }

        return createDownloadRequest(tmpHashMap, notification, notificationTitle);

    }

    /**
     * Instantiates a new Download request.
     *
     * @param bundleMap map containing data required for this request
     * @return the downloadRequest
     */
    private static DownloadRequest createDownloadRequest(HashMap<String, Object> bundleMap, NotificationHelper.DownloadKind notification, String notificationTitle) {
        // Each known key is removed after it is read, because whatever values are left in the map
        // may become the request params further down.
        final DownloadRequest tmpRequest = new DownloadRequest();
        tmpRequest.setContentType((ContentType) bundleMap.get(CONTENT_TYPE_KEY));
        tmpRequest.setFileExtension((FileExtension) bundleMap.get(FILE_EXTENSION_KEY));
        bundleMap.remove(FILE_EXTENSION_KEY);

        tmpRequest.setArticleData((HashMap<String, Object>) bundleMap.get(ARTICLE_DATA_KEY));
        bundleMap.remove(ARTICLE_DATA_KEY);

        tmpRequest.setCallback((APIManager.ApiManagerCallback) bundleMap.get(CALL_BACK_KEY));
        bundleMap.remove(CALL_BACK_KEY);

        // The "download" default applies only when the key is absent. A key present with a null
        // value gives a null service type.
        String serviceType = "download";
        if (bundleMap.containsKey(SERVICE_TYPE_KEY)) {
            serviceType = (String) bundleMap.get(SERVICE_TYPE_KEY);
            bundleMap.remove(SERVICE_TYPE_KEY);
        }
        tmpRequest.setServiceType(serviceType);

        String serviceName = null;
        // An explicit service name wins over the URL. The URL is then neither stored nor removed,
        // so it stays among the values that can become params.
        if (bundleMap.containsKey(SERVICE_NAME_KEY)) {
            serviceName = (String) bundleMap.get(SERVICE_NAME_KEY);
            bundleMap.remove(SERVICE_NAME_KEY);
        } else if (bundleMap.containsKey(FULL_URL_KEY)) {
            tmpRequest.setUrl((String) bundleMap.get(FULL_URL_KEY));
            bundleMap.remove(FULL_URL_KEY);
            serviceName = "downloadFileUsingDynamicURL";
        }
        tmpRequest.setServiceName(serviceName);

        if (bundleMap.containsKey(SAVED_EXTERNAL_KEY)) {
            // The cast unboxes the value, so a present key with a null value throws
            // NullPointerException. The Builder always puts a non-null Boolean here.
            tmpRequest.setSavedExternal((boolean) bundleMap.get(SAVED_EXTERNAL_KEY));
            bundleMap.remove(SAVED_EXTERNAL_KEY);
        } else {
            //by default files are saved externally
            tmpRequest.setSavedExternal(true);
        }

        // For the dynamic URL service the URL is the only param. With a null URL, params becomes a
        // one-element array holding null.
        if ("downloadFileUsingDynamicURL".equals(tmpRequest.getServiceName())) {
            tmpRequest.setParams(tmpRequest.getUrl());

        } else if (bundleMap.values() != null && (!bundleMap.values().isEmpty())) {
            // HashMap gives no iteration order, so the order of these params is unspecified. The
            // postDownloadProcessor and destinationFilePath values read below are not removed, so
            // they are included here. When nothing is left in the map, params stays null.
            tmpRequest.setParams(bundleMap.values().toArray());
        }

        // The Builder passes its notificationId unchanged, so an unset one ends up as
        // NORMAL_DOWNLOAD here.
        if (notification == null) {
            notification = NotificationHelper.DownloadKind.NORMAL_DOWNLOAD;
        }

        // The Builder always puts this key, so the setter is called with null when no processor
        // was set.
        if (bundleMap.containsKey("postDownloadProcessor")) {
            tmpRequest.setPostDownloadProcessor((PostDownloadProcessor) bundleMap.get("postDownloadProcessor"));
        }

        if (bundleMap.containsKey("destinationFilePath")) {
            tmpRequest.setDestinationFilePath((String) bundleMap.get("destinationFilePath"));
        }

        tmpRequest.setNotification(notification);
        tmpRequest.setNotificationTitle(notificationTitle);
        return tmpRequest;
    }

    /**
     * Determines whether this instance is equal to the other.
     *
     * @param other the object to be compared with this instance
     * @return true if equal, false otherwise
     */
    @Override
    public boolean equals(Object other) {
        // Equality is by article id only. Because getArticleId goes through String.valueOf, an id
        // of Integer 5 and one of String "5" compare equal. Two requests whose data has no "id"
        // both give "null" and also compare equal. This instance needs non-null article data, or
        // the call throws NullPointerException.
        if (other instanceof DownloadRequest) {
            return getArticleId().equals(((DownloadRequest) other).getArticleId());
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: based on the article id only.
        final String articleId = getArticleId();
        return articleId != null ? articleId.hashCode() : 0;
    }

    public HashMap<String, Object> getArticleData() {
        return mArticleData;
    }

    /**
     * Gets article id.
     *
     * @return the article id
     */
    public String getArticleId() {
        if (mArticleData == null) return null;
        // A missing or null "id" gives the string "null", not a null reference.
        return String.valueOf(mArticleData.get("id"));
    }


    public APIManager.ApiManagerCallback getCallback() {
        return mCallback;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public String getDestinationFilePath() {
        return destinationFilePath;
    }

    public FileExtension getFileExtension() {
        return mFileExtension;
    }

    public NotificationHelper.DownloadKind getNotification() {
        return mNotification;
    }

    public String getNotificationTitle() {
        return mNotificationTitle;
    }

    public Object[] getParams() {
        return mParams;
    }


    public PostDownloadProcessor getPostDownloadProcessor() {
        return postDownloadProcessor;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public String getUrl() {
        return mUrl;
    }


    /**
     * None of the factories set this, so it stays false unless setResume is called.
     */
    public boolean isResume() {
        return mResume;
    }


    public boolean isSavedExternal() {
        return mSavedExternal;
    }

    public void setArticleData(HashMap<String, Object> articleData) {
        mArticleData = articleData;
    }

    public void setCallback(APIManager.ApiManagerCallback callback) {
        mCallback = callback;
    }

    public void setContentType(ContentType contentType) {
        mContentType = contentType;
    }

    public void setDestinationFilePath(String destinationFilePath) {
        this.destinationFilePath = destinationFilePath;
    }

    public void setFileExtension(FileExtension fileExtension) {
        mFileExtension = fileExtension;
    }

    /**
     * Sets notification.
     *
     * @param notification the notification
     */
    public void setNotification(NotificationHelper.DownloadKind notification) {
        mNotification = notification;
    }

    /**
     * Sets notification title.
     *
     * @param notificationTitle the notification title
     */
    public void setNotificationTitle(String notificationTitle) {
        mNotificationTitle = notificationTitle;
    }

    public void setParams(Object... params) {
        mParams = params;
    }

    /**
     * Sets resume.
     *
     * @param resumeSupported the resume supported
     */
    public void setResume(boolean resumeSupported) {
        mResume = resumeSupported;
    }

    /**
     * Sets saved external.
     *
     * @param savedExternal the saved external
     */
    public void setSavedExternal(boolean savedExternal) {
        mSavedExternal = savedExternal;
    }

    /**
     * Sets service name.
     *
     * @param serviceName the service name
     */
    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    /**
     * Sets service type.
     *
     * @param serviceType the service type
     */
    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
    }

    /**
     * Sets url.
     * This adds the ability to download files from any url
     *
     * @param url the url
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Builder can be used for creating instances of DownloadRequest.
     */
    public static class Builder {

        /**
         * Kept by reference, and getArticleId later reads its "id" entry.
         */
        private final HashMap<String, Object> articleData;
        private String destinationFilePath;
        private PostDownloadProcessor postDownloadProcessor;
        private FileExtension fileExtension;
        private APIManager.ApiManagerCallback apiManagerCallback;
        private boolean savedExternal;
        private String fullDeliveryUrl;
        private NotificationHelper.DownloadKind notificationId;
        private String notificationTitle;

        /**
         * Instantiates a new Builder.
         *
         * @param articleData articleData to be downloaded
         */
        public Builder(HashMap<String, Object> articleData) {
            this.articleData = articleData;
        }

        /**
         * Every key is put even when its value is null, so containsKey is true for all of them in
         * the factory. A Builder request therefore always gets service type "download" and the
         * dynamic URL service.
         */
        private HashMap<String, Object> createDownloadRequestData() {

            return new HashMap<String, Object>() {{
                put(ARTICLE_DATA_KEY, articleData);
                put(POST_DOWNLOAD_PROCESSOR_KEY, postDownloadProcessor);
                put(CALL_BACK_KEY, apiManagerCallback);
                put(FILE_EXTENSION_KEY, fileExtension);
                put(DESTINATION_FILE_PATH_KEY, destinationFilePath);
                put(SAVED_EXTERNAL_KEY, savedExternal);
                put(FULL_URL_KEY, fullDeliveryUrl);
            }};
        }

        /**
         * Builds and returns a DownloadRequest based on added configurations
         *
         * @return DownloadRequest instance
         */
        public DownloadRequest build() {

            return createDownloadRequest(createDownloadRequestData(), notificationId, notificationTitle);
        }

        public Builder setDestinationFilePath(String destinationFilePath) {
            this.destinationFilePath = destinationFilePath;
            return this;
        }

        /**
         * Target file extension.
         *
         * @param fileExtension the file extension
         * @return the builder
         */
        public Builder setFileExtension(FileExtension fileExtension) {
            this.fileExtension = fileExtension;
            return this;
        }

        public Builder setFullDeliveryUrl(String fullDeliveryUrl) {
            this.fullDeliveryUrl = fullDeliveryUrl;
            return this;
        }



        /**
         * Optional param for Notification Id
         *
         * @param notificationId the notification id
         * @return the builder
         */
        public Builder setNotificationId(NotificationHelper.DownloadKind notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        /**
         * Optional param for the title used in notifications.
         *
         * @param notificationTitle the notification title
         * @return the builder
         */
        public Builder setNotificationTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
            return this;
        }

        public Builder setPostDownloadProcessor(PostDownloadProcessor postDownloadProcessor) {
            this.postDownloadProcessor = postDownloadProcessor;
            return this;
        }

        /**
         * Sets the callback passed to the download request.
         *
         * @param apiManagerCallback the api manager callback
         * @return the builder
         */
        public Builder setResultCallback(APIManager.ApiManagerCallback apiManagerCallback) {
            this.apiManagerCallback = apiManagerCallback;
            return this;
        }

        /**
         * Sets file to be saved in external storage.
         *
         * @param savedExternal the saved external
         * @return the builder
         */
        public Builder setSavedExternal(boolean savedExternal) {
            // Left unset this stays false, so Builder requests default to savedExternal false,
            // while the factory overloads default to true.
            this.savedExternal = savedExternal;
            return this;
        }
    }
}
