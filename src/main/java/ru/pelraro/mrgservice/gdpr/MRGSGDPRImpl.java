package ru.pelraro.mrgservice.gdpr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The consent dialog's entry for the game, and the consent page's translations: the asset
 * gdpr/translations.json, a list of maps with the "language" and the text of each placeholder.
 */
public class MRGSGDPRImpl {
    private static final String TRANSLATIONS_FILE = "gdpr/translations.json";
    private static final String GDPR_FILE = "gdpr/gdpr.html";

    /**
     * Shows the consent page in the device's language (English for a language it lacks) over the
     * activity; the receiver gets the dialog's answer.
     */
    public static void showGDPR(Activity activity, ResultReceiver receiver) {
        MRGSGDPRActivity.Builder builder = new MRGSGDPRActivity.Builder();
        builder.setFileName(GDPR_FILE);
        builder.setLanguage(Locale.getDefault().getLanguage());
        // The page's text is white.
        builder.setWebViewColor(Color.BLACK);
        builder.setResultReceiver(receiver);
        MRGSGDPRActivity.showGDPR(activity, builder);
    }

    static Optional<MRGSList> getGDPRTranslation(Context context) {
        try {
            return Optional.ofNullable(MRGSJson.listWithString(
                    MRGSStreamUtils.streamToString(context.getAssets().open(TRANSLATIONS_FILE))));
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr translations", e);
            return Optional.empty();
        }
    }

    static List<String> getSupportedLanguagesInternal(Context context) {
        List<String> languages = new ArrayList<String>();
        Optional<MRGSList> translations = getGDPRTranslation(context);
        if (translations.isPresent()) {
            for (Object translation : translations.get()) {
                languages.add((String) ((MRGSMap) translation).get("language", ""));
            }
        }
        return languages;
    }
}
