/*
 * Static helpers that each either create one Android platform object (ad selection builders and
 * requests, ad filter builders, accessibility touch-delegate info) or set one EditorInfo field.
 * The methods share no state and need no call order. Each factory builds a new object on every
 * call, so callers never share a builder.
 */
package androidx.preference;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.AdSelectionFromOutcomesConfig;
import android.adservices.adselection.GetAdSelectionDataRequest;
import android.adservices.adselection.PersistAdSelectionResultRequest;
import android.adservices.adselection.ReportEventRequest;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.adselection.UpdateAdCounterHistogramRequest;
import android.adservices.common.AdData;
import android.adservices.common.AdFilters;
import android.adservices.common.AdTechIdentifier;
import android.adservices.common.FrequencyCapFilters;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

/**
 * The class is final and has only static members, so it is used through direct static calls and
 * holds no per-instance data.
 */
public final /* synthetic */ class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    public static /* synthetic */ AdSelectionFromOutcomesConfig.Builder m_3() {
        return new AdSelectionFromOutcomesConfig.Builder();
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ GetAdSelectionDataRequest.Builder m_4() {
        return new GetAdSelectionDataRequest.Builder();
    }

    public static /* synthetic */ void m_9() {
    }

    public static /* synthetic */ PersistAdSelectionResultRequest.Builder m_5() {
        return new PersistAdSelectionResultRequest.Builder();
    }

    public static /* synthetic */ void m$1() {
    }

    /**
     * The four arguments go to the ReportEventRequest.Builder constructor unchanged and in the
     * same order; any further settings are made on the returned builder.
     */
    public static /* synthetic */ ReportEventRequest.Builder m(long adSelectionId, String eventKey, String eventData, int reportingDestinations) {
        return new ReportEventRequest.Builder(adSelectionId, eventKey, eventData, reportingDestinations);
    }

    public static /* synthetic */ ReportImpressionRequest m(long adSelectionId) {
        return new ReportImpressionRequest(adSelectionId);
    }

    /**
     * This overload also passes an AdSelectionConfig; the overload above takes only the ad
     * selection id.
     */
    public static /* synthetic */ ReportImpressionRequest m(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    /**
     * The id, event type and AdTechIdentifier go unchanged to the builder constructor.
     */
    public static /* synthetic */ UpdateAdCounterHistogramRequest.Builder m(long adSelectionId, int adEventType, AdTechIdentifier adTechIdentifier) {
        return new UpdateAdCounterHistogramRequest.Builder(adSelectionId, adEventType, adTechIdentifier);
    }

    public static /* synthetic */ AdData.Builder m_6() {
        return new AdData.Builder();
    }

    public static /* synthetic */ AdFilters.Builder m_7() {
        return new AdFilters.Builder();
    }

    public static /* synthetic */ FrequencyCapFilters.Builder m_8() {
        return new FrequencyCapFilters.Builder();
    }

    /**
     * The raw Map is handed to the TouchDelegateInfo constructor as is, so its key and value types
     * are not checked here.
     */
    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The array reference itself is stored in the public field, so later edits to the caller's
     * array show through editorInfo; a null editorInfo throws NullPointerException.
     */
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
