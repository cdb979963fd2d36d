// Stand-in for Google's consent SDK (not served by any registry): the form reports loaded after
// load(), and opened and closed with the test's chosen answer after show(), or an error for none.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormLoaded());
    }

    public void show() {
        final ConsentStatus answer = ConsentInformation.formAnswer;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer == null) {
                listener.onConsentFormError("no answer");
                return;
            }
            listener.onConsentFormOpened();
            listener.onConsentFormClosed(answer, false);
        });
    }

    public static class Builder {
        private ConsentFormListener listener = new ConsentFormListener() { };

        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
