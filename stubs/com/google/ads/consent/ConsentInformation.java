// Stand-in for Google's consent SDK (not served by any registry). It answers "not in the EEA"
// unless a test's own call to setTestAnswers says otherwise; that call also sets what the consent
// info update answers and what the consent form reports when it closes (null: it fails).
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();
    private static boolean inEea = false;
    private static ConsentStatus infoUpdateAnswer = ConsentStatus.UNKNOWN;
    static ConsentStatus formAnswer = ConsentStatus.UNKNOWN;

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    /** For a test's own call only. */
    public static void setTestAnswers(boolean inEea, ConsentStatus infoUpdateAnswer, ConsentStatus formAnswer) {
        ConsentInformation.inEea = inEea;
        ConsentInformation.infoUpdateAnswer = infoUpdateAnswer;
        ConsentInformation.formAnswer = formAnswer;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEea;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus answer = infoUpdateAnswer;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer == null) listener.onFailedToUpdateConsentInfo("no answer");
            else listener.onConsentInfoUpdated(answer);
        });
    }
}
