/*
 * Process-wide singleton holding per-template flags for group entry, treatment results and their
 * reversals, plus treatment-change strings. Each map is keyed by template id and loaded from
 * TeUserPrefs by getDataFromPrefs. Every setter that changes a map writes that whole map back to
 * prefs. Getters answer from memory only, so getDataFromPrefs should run before their answers are
 * trusted.
 */
package com.melteno.engage.te.domain;

import com.melteno.engage.te.util.CommonUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TeTAData {
    private Map<String, Boolean> enterGroup = new ConcurrentHashMap<>();
    private Map<String, Boolean> abTreatmentResult = new ConcurrentHashMap<>();
    private Map<String, Boolean> reverseEnterGroup = new ConcurrentHashMap<>();
    private Map<String, Boolean> expTreatmentReverse = new ConcurrentHashMap<>();
    private Map<String, String> templateTreatmentChange = new ConcurrentHashMap<>();
    private Map<String, String> templateTreatmentChangeType = new ConcurrentHashMap<>();

    // Replaces every in-memory map with the one stored under its key; the Boolean type token
    // serves the first four maps and the String one the last two.
    public void getDataFromPrefs() {
        Type type = new TypeToken<Map<String, Boolean>>() {}.getType();
        enterGroup = TeUserPrefs.getInstance().getMap("enterGroup", type);
        abTreatmentResult = TeUserPrefs.getInstance().getMap("abTreatmentResult", type);
        reverseEnterGroup = TeUserPrefs.getInstance().getMap("reverseEnterGroup", type);
        expTreatmentReverse = TeUserPrefs.getInstance().getMap("expTreatmentReverse", type);
        type = new TypeToken<Map<String, String>>() {}.getType();
        templateTreatmentChange = TeUserPrefs.getInstance().getMap("templateTreatmentChange", type);
        templateTreatmentChangeType = TeUserPrefs.getInstance().getMap("templateTreatmentChangeType", type);
    }

    // An empty template id reads as true here, while the reverse flags below read as false for it;
    // an id with nothing stored reads as false in all four flag getters.
    public boolean getEnterGroupData(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return true;
        }

        if (Boolean.TRUE.equals(enterGroup.get(tplId))) {
            return true;
        } else {
            return false;
        }
    }

    public void setEnterGroup(String tplId, boolean group) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        enterGroup.put(tplId, group);

        TeUserPrefs.getInstance().putMap("enterGroup", enterGroup);
    }

    // Same defaults as getEnterGroupData: true for an empty id, false when nothing is stored.
    public boolean getAbTreatmentResult(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return true;
        }

        if (Boolean.TRUE.equals(abTreatmentResult.get(tplId))) {
            return true;
        } else {
            return false;
        }
    }

    public void setAbTreatmentResult(String tplId, boolean result) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        abTreatmentResult.put(tplId, result);

        TeUserPrefs.getInstance().putMap("abTreatmentResult", abTreatmentResult);
    }

    public boolean getReverseEnterGroup(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return false;
        }

        if (Boolean.TRUE.equals(reverseEnterGroup.get(tplId))) {
            return true;
        } else {
            return false;
        }
    }

    public void setReverseEnterGroup(String tplId, boolean result) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        reverseEnterGroup.put(tplId, result);

        TeUserPrefs.getInstance().putMap("reverseEnterGroup", reverseEnterGroup);
    }

    public boolean getExpTreatmentReverse(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return false;
        }

        if (Boolean.TRUE.equals(expTreatmentReverse.get(tplId))) {
            return true;
        } else {
            return false;
        }
    }

    public void setExpTreatmentReverse(String tplId, boolean result) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        expTreatmentReverse.put(tplId, result);

        TeUserPrefs.getInstance().putMap("expTreatmentReverse", expTreatmentReverse);
    }

    public String getTemplateTreatmentChange(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return null;
        }
        return templateTreatmentChange.get(tplId);
    }

    // A null value is ignored, leaving any earlier value and the prefs untouched; this class
    // offers no way to remove an entry.
    public void setTemplateTreatmentChange(String tplId, String info) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }
        if (info != null) {
            templateTreatmentChange.put(tplId, info);
            TeUserPrefs.getInstance().putMap("templateTreatmentChange", templateTreatmentChange);
        }
    }

    public String getTemplateTreatmentChangeType(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return null;
        }
        return templateTreatmentChangeType.get(tplId);
    }

    // Follows the same null rule as setTemplateTreatmentChange and persists only when a value is
    // stored.
    public void setTemplateTreatmentChangeType(String tplId, String info) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }
        if (info != null) {
            templateTreatmentChangeType.put(tplId, info);
            TeUserPrefs.getInstance().putMap("templateTreatmentChangeType", templateTreatmentChangeType);
        }
    }

    private static TeTAData INSTANCE;

    // Lazy creation is synchronized on the class, so concurrent first calls share one instance;
    // its maps stay empty until getDataFromPrefs is called.
    public static synchronized TeTAData getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeTAData();
        }

        return INSTANCE;
    }
}
