/*
 * Holds process-wide SDK settings as mutable public statics that any code can change at run time;
 * getBaseUrl reads sandbox on each call, so changing it switches the endpoint for later calls.
 */
package com.soltezo.settings;

public class ApiConfig {
    public static String version = "1.0";
    public static String sdkName = "SampleSdkApi";
    public static String appId = "";
    public static boolean sandbox = false;
    public static boolean logEnabled = false;
    public static boolean signCheckEnabled = true;
    public static boolean encryptEnabled = false;
    public static boolean networkLogEnabled = false;
    public static boolean cacheEnabled = false;
    public static boolean retryEnabled = false;
    public static boolean debugEnabled = false;
    public static String approveDevName = "approveDev";
    public static String channelId = "";
    public static String scenarioCodePay = "0300001";
    public static String scenarioCodeRefund = "0300002";
    public static String scenarioCodeQuery = "0300003";


    /**
     * Returns the sandbox path when sandbox is true, otherwise the production path on the same
     * host.
     */
    public static String getBaseUrl() {
        return !sandbox ? "https://api.payment-sdk.example/sdk/" : "https://api.payment-sdk.example/sandbox/sdk/";
    }



}
