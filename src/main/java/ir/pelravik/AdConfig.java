package ir.pelravik;

/**
 * Static state shared by Dgad, DeviceUtils, ApiParamsBuilder and the video screen: cached device
 * values, the test flag and the single video and audio managers.
 */
final class AdConfig {
    /**
     * Static for the whole process and shared by every caller and activity.
     */
    static boolean testMode;
    static String token;
    static VideoAdManager videoManager;
    static boolean videoShowing;
    static AudioAdManager audioController;
    static boolean audioPlaying;
    static boolean receiverRegistered;
    static ActivityCallback activityCallback;
    static ActivityLifecycle activityLifecycle;
    static String deviceId;
    static String androidId;
    static String packageToken;
    static String metaDataToken;
    static String operatorName;
    static String bazaarUid;
    static String location;
    static String networkType;
}
