/*
 * Keeps JSON models in a single in-memory map keyed by filename, with the files on disk behind it.
 * load returns the cached model, or on a miss reads and parses the file and caches the result.
 * save updates both the map and the file.
 */
package com.privoza.client.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.util.IoUtils;
import com.privoza.client.util.Logger;

import java.io.IOException;
import java.util.HashMap;

public class ModelCache {
    private static ModelCache INSTANCE;
    private HashMap<String, JsonModel> cache = new HashMap<>();

    private ModelCache() {
    }

    public static ModelCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModelCache();
        }
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T extends JsonModel> T load(Class<T> type, String filename) {
        JsonModel model = cache.get(filename);

        // If not in the cache, load from file

        if (model == null || !type.isInstance(model)) {
            try {
                String content = IoUtils.readFile(filename);
                if (TextUtils.isEmpty(content)) {
                    return null;
                }
                JSONObject json = JSON.parseObject(content);
                model = type.getConstructor(JSONObject.class).newInstance(json);
                cache.put(filename, model);
            } catch (Exception e) {
                model = null;
            }
        }

        return (T) model;
    }

    /**
     * Any cached entry for the filename matches JsonModel, so it is returned as is without reading
     * the file.
     */
    public JsonModel loadModel(String filename) {
        return load(JsonModel.class, filename);
    }

    /**
     * The map is updated before the write, so if the write fails the error is only logged and
     * later loads still see the new model.
     */
    public void save(String filename, JsonModel model) {
        // Cache the model
        cache.put(filename, model);

        // Also save to file

        try {
            IoUtils.writeFile(filename, model.toString());
        } catch (IOException e) {
            Logger.logError(e);
        }
    }
}
