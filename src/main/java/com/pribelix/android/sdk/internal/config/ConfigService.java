/*
 * Fetches the app's configuration JSON from the config server, keeps it in memory, caches it as a
 * string in SharedPreferences, and answers per-service lookups from it. A single shared instance
 * is created through getInstance. On construction it tries the cached copy first. loadConfig then
 * either uses the cache or makes an HTTP GET, and on every outcome sets configStatus and reports
 * it to the caller's handler. Callers that need the config register through waitForConfigToLoad;
 * they are queued while the status is ConfigNotLoaded, and flushServiceQueue calls them once a
 * load resolves. The queue list doubles as the lock that keeps that check and the flush in order.
 */
package com.pribelix.android.sdk.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigService {

    /**
     * Each constant carries the key that names its service under both the "services" and the
     * "configs" objects of the config JSON.
     */
    public enum ConfigServiceType {
        GEO("geo_regions"),
        BEACON("ibeacon"),
        PERMISSION("permission"),
        RICH_INBOX("rich_inbox");

        private String serviceName;

        private ConfigServiceType(String serviceName) {
            this.serviceName = serviceName;
        }
    }

    /**
     * ConfigNotLoaded is only the starting status; no shown code sets it back once a load
     * resolves, so queuing in waitForConfigToLoad can only happen before the first result.
     */
    public enum ConfigCompletionStatus {
        ConfigNotLoaded,
        ConfigLoaded,
        ConfigLoadedFromCache,
        ConfigError
    }

    public interface ConfigCompletionHandler {
        void completedWithStatus(ConfigCompletionStatus status);
    }

    private static ConfigService instance;

    /**
     * Handlers waiting for the first result; also the monitor that orders the status check in
     * waitForConfigToLoad against flushServiceQueue.
     */
    private List<ConfigCompletionHandler> ServiceCompletionQueue = new ArrayList<>();

    private SharedPreferences preferences;
    private Context context;
    private Settings settings;
    private JSONObject configJSON;
    final HttpClient client;
    private ConfigCompletionStatus configStatus;

    /**
     * Only the first call's settings and client are used; later calls get the existing instance
     * whatever they pass. The static lock stops two threads from each creating one.
     */
    public synchronized static ConfigService getInstance(Settings settings, HttpClient client) {
        if (instance == null) {
            instance = new ConfigService(settings.getContext(), settings, client);
        }
        return instance;
    }


    protected ConfigService(Context context, Settings settings, HttpClient client) {
        this.context = context;
        this.settings = settings;
        this.client = client;

        // The config is stored as one JSON string under the key "CONFIGKEY" in this private
        // preferences file.
        this.preferences = context.getSharedPreferences("CONFIGPREFERENCE", Context.MODE_PRIVATE);
        this.configStatus = ConfigCompletionStatus.ConfigNotLoaded;

        // A previously saved config is used until a fresh one is loaded
        if (loadConfigFromFile()) {
            this.configStatus = ConfigCompletionStatus.ConfigLoadedFromCache;
            flushServiceQueue();
        }
    }


    /**
     * Loads the Configuration for the App setup on pribelix
     *
     * @param completionHandler  Notified with the resulting load status
     * @param allowCache         Use the saved config if one is available
     */
    public void loadConfig(final ConfigCompletionHandler completionHandler, boolean allowCache) {

        // With allowCache, a parsable cached copy skips the network entirely and the handler runs
        // before this method returns, on the caller's thread.
        if (allowCache && loadConfigFromFile()) {
            configStatus = ConfigCompletionStatus.ConfigLoadedFromCache;
            completionHandler.completedWithStatus(this.configStatus);
        }
        else {
            // For example, app key "abc" and library version "1.2" give configServiceUrl +
            // "/config/application/android/abc?sdkVersion=1.2".
            String urlString = PribelixEndpoints.configServiceUrl + "/config/application/android/" + settings.getAppKey() + "?sdkVersion=" + settings.getLibraryVersion();
            Logger.v("Load config from " + urlString);

            final ConfigService configInstance = this;

            client.httpGet(urlString, new HttpResponseHandler() {
                @Override
                public void onResponse(String response) {
                    Logger.d("Config loaded from server");
                    Logger.v("Config data " + response);

                    try
                    {
                        // A body that does not parse is handled like a failed request: the saved
                        // config is used if there is one, else the status is ConfigError.
                        configJSON = new JSONObject(response);
                    }
                    catch (JSONException e) {
                        Logger.e("Error parsing JSON config", e);
                        onFailure(new IOException(e));
                        return;
                    }
                    // Saved before the status changes, so a later cache load returns this fresh
                    // copy.
                    saveConfigToFile();

                    // The caller's own handler runs before any queued handlers.
                    configStatus = ConfigCompletionStatus.ConfigLoaded;
                    completionHandler.completedWithStatus(configStatus);
                    flushServiceQueue();
                }

                @Override
                public void onError(String message, int statusCode) {
                    Logger.d("Could not load config " + message);
                    // A successful cache load also replaces configJSON with the stored copy; if
                    // none parses, configJSON keeps whatever it held before.
                    if (loadConfigFromFile()) {
                        configInstance.configStatus = ConfigCompletionStatus.ConfigLoadedFromCache;
                        completionHandler.completedWithStatus(configStatus);
                    }
                    else {
                        configInstance.configStatus = ConfigCompletionStatus.ConfigError;
                        completionHandler.completedWithStatus(configInstance.configStatus);
                    }
                    flushServiceQueue();
                }

                @Override
                public void onFailure(IOException e) {
                    Logger.e("Could not load config", e);
                    if (loadConfigFromFile()) {
                        configInstance.configStatus = ConfigCompletionStatus.ConfigLoadedFromCache;
                        completionHandler.completedWithStatus(configInstance.configStatus);
                    }
                    else {
                        configInstance.configStatus = ConfigCompletionStatus.ConfigError;
                        completionHandler.completedWithStatus(ConfigCompletionStatus.ConfigError);
                    }
                    flushServiceQueue();
                }
            });
        }
    }

    /**
     * Persists the in-memory JSON as text; apply() queues the write rather than waiting for it.
     */
    public void saveConfigToFile() {
        Logger.d("Save config to file");

        if (configJSON == null) {
            Logger.d("Can't save null config");
        }
        else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("CONFIGKEY", configJSON.toString());

            editor.apply();
        }
    }

    /**
     * Returns true only when a stored string exists and parses, and only then replaces configJSON;
     * a missing or malformed entry leaves it untouched.
     */
    public boolean loadConfigFromFile() {
        Logger.d("Load config from file");

        boolean success = false;
        String configFileString = preferences.getString("CONFIGKEY", null);

        Logger.v("Config String " + configFileString);

        if (configFileString == null) {
            Logger.d("No config found");
        }
        else {
            try
            {
                configJSON = new JSONObject(configFileString);
                success = true;
            }
            catch (JSONException e) {
                Logger.e("Error saving JSON config", e);
            }
        }
        return success;
    }

    /**
     * A config without a "services" object throws JSONException; a missing or non-boolean service
     * key gives false.
     */
    public boolean serviceEnabled(ConfigServiceType serviceType) throws JSONException {
        if (configJSON != null) {
            return configJSON.getJSONObject("services").optBoolean(serviceType.serviceName, false);
        } else  {
            return false;
        }
    }

    /**
     * Returns null when "configs" or the service's entry is absent; throws if either exists but is
     * not a JSON object.
     */
    public JSONObject serviceConfig(ConfigServiceType serviceType) throws JSONException {
        Logger.d("Load server " + serviceType.name());
        JSONObject result = null;
        if(configJSON != null && configJSON.has("configs")) {
            if(!configJSON.getJSONObject("configs").has(serviceType.serviceName)) {
                Logger.w("No " + serviceType.serviceName + " config data returned.");
            } else {
                result = configJSON.getJSONObject("configs").getJSONObject(serviceType.serviceName);
            }
        } else {
            Logger.d("Config is null or missing 'configs element'");
        }
        return result;
    }

    /**
     * Handlers run while the queue lock is held, so a concurrent waitForConfigToLoad blocks until
     * every queued handler returns.
     */
    private void flushServiceQueue() {
        Logger.v("Flush service queue");

        synchronized (ServiceCompletionQueue) {
            for (ConfigCompletionHandler handler : ServiceCompletionQueue) {
                handler.completedWithStatus(configStatus);
            }
        }
    }

    /**
     * Any status other than ConfigNotLoaded, ConfigError included, makes the handler run at once
     * on the caller's thread. The status is checked under the queue's lock, which a load's flush
     * takes after setting the status, so a load that finishes meanwhile still calls the handler.
     */
    public void waitForConfigToLoad(ConfigCompletionHandler handler) {
        synchronized (ServiceCompletionQueue) {
            if (configStatus == ConfigCompletionStatus.ConfigNotLoaded) {
                Logger.d("Config not loaded, adding to queue");
                ServiceCompletionQueue.add(handler);
            }
            else {
                Logger.d("Config already loaded");
                handler.completedWithStatus(configStatus);
            }
        }
    }

    /**
     * A JSONException from the lookup is swallowed, and the default is returned in its place.
     */
    public Object objectValue(ConfigServiceType configService, String key, Object defaultValue) {
        try {
            JSONObject serviceRegisterConfig = serviceConfig(configService);
            if (serviceRegisterConfig != null && serviceRegisterConfig.has(key)) {
                return  serviceRegisterConfig.get(key);
            }
        }
        catch (JSONException e) {};

        return defaultValue;
    }

    /**
     * Only Integer values pass. Org.json parses 5 as Integer, but 5000000000 as Long and 3.0 as
     * Double, so those two return defaultValue.
     */
    public int integerValue(ConfigServiceType configService, String key, int defaultValue) {
        Object value = objectValue(configService, key, defaultValue);
        if (value instanceof Integer) { return (int) value; } else { return defaultValue; }
    }
}
