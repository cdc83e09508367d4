/*
 * Maps model-name strings to enum constants and holds one current model for the process;
 * setModelByName sets it once, ignores later calls, and throws for an unknown name.
 */
package com.obmelio.jp.bleapp;

import java.util.HashMap;
import java.util.Map;

public enum PropertyId {
    obmelio("obmelio"),
    integra("integra"),
    pioneer("pioneer"),
    elite("elite");

    private String name;

    private static PropertyId currentModel = null;
    private static Map<String, PropertyId> modelsByName = new HashMap<>();
    static {
        for (PropertyId model: PropertyId.values()) {
            modelsByName.put(model.name, model);
        }
    }

    private PropertyId(String name) {
        this.name = name;
    }

    public static PropertyId getCurrent() {
        return currentModel;
    }

    static void setModelByName(String modelName) {
        if (currentModel == null) {
            currentModel = modelsByName.get(modelName);
            if (currentModel == null) {
                throw new RuntimeException("unknown model");
            }
        }
    }



}
