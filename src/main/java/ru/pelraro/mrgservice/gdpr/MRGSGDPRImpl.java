package ru.pelraro.mrgservice.gdpr;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The consent page's translations: the asset gdpr/translations.json, a list of maps with the
 * "language" and the text of each placeholder.
 */
class MRGSGDPRImpl {
    private static final String TRANSLATIONS_FILE = "gdpr/translations.json";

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
