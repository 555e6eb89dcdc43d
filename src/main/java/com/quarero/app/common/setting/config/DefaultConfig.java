/*
 * Builds the base settings from a JSON asset and lets settings reported by the device override
 * them. load() parses an array of wrappers and keeps only each wrapper's key and item list, not
 * its name. Any error, such as a missing asset, bad JSON or a null result, is printed, and the
 * config is returned holding whatever was added before the failure.
 */
package com.quarero.app.common.setting.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarero.app.common.helper.DrHelper;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

public class DefaultConfig extends BaseConfig {

    public static DefaultConfig load(Context context) {
        DefaultConfig config = new DefaultConfig();
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<List<ItemWrapper>>() {
        }.getType();
        // For an app id of mstar, the asset read is settings_mstar.json.
        try (InputStreamReader reader = new InputStreamReader(context.getResources().getAssets().open("settings_" + DrHelper.get().appID() + ".json"))) {
            List<ItemWrapper> wrappers = gson.fromJson(reader, type);
            for (ItemWrapper wrapper : wrappers) {
                config.putItems(wrapper.key, wrapper.item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Device entries replace default entries that share a key; defaults under other keys remain.
     */
    public void mix(DynamicConfig dynamicConfig) {
        configs.putAll(dynamicConfig.configs);
        itemWrapperNames.putAll(dynamicConfig.itemWrapperNames);
    }
}
