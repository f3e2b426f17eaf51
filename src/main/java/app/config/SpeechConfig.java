/*
 * Holds one process-wide set of speech recognition settings, reached through getInstance, which
 * lazily creates the single instance on first call. Callers read and write the settings through
 * plain accessors. The fields start at the defaults in their initialisers and have no locking, so
 * a value written on one thread is not guaranteed visible on another. Some setters guard their
 * input: setGrammar maps null to empty, and setLanguage and setModel keep the previous value when
 * the new one has an empty string form.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import ru.yandex.speechkit.AudioProcessingMode;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.OnlineModel;
import ru.yandex.speechkit.R;

public final class SpeechConfig {
    private OnlineModel model = OnlineModel.QUERIES;
    /**
     * Stays null until setActivationModel is called, and that setter stores null as given.
     */
    private String activationModel;
    private boolean biometryRequested;
    private boolean soundEnabled = true;
    private AudioProcessingMode audioProcessingMode = AudioProcessingMode.SECONDARY;
    private boolean antimatDisabled;
    private boolean punctuationEnabled;
    private String grammar = "";
    private Language language = Language.RUSSIAN;
    /**
     * False until loadResourceFlag copies it from the app's boolean resource; no other member sets
     * it.
     */
    private boolean resourceFlag;
    private boolean partialEnabled;
    private boolean hypothesesShown;

    private SpeechConfig() {
    }

    public static SpeechConfig getInstance() {
        return Holder.instance;
    }

    public AudioProcessingMode getAudioProcessingMode() {
        return audioProcessingMode;
    }

    public String getGrammar() {
        return grammar;
    }

    public Language getLanguage() {
        return language;
    }

    public OnlineModel getModel() {
        return model;
    }

    public String getActivationModel() {
        return activationModel;
    }

    public void loadResourceFlag(Context context) {
        this.resourceFlag = context.getResources().getBoolean(R.bool.speechkit_resource_flag);
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isAntimatDisabled() {
        return antimatDisabled;
    }

    public boolean isPunctuationEnabled() {
        return punctuationEnabled;
    }

    public boolean isBiometryRequested() {
        return biometryRequested;
    }

    public boolean isHypothesesShown() {
        return hypothesesShown;
    }

    public boolean isPartialEnabled() {
        return partialEnabled;
    }

    public boolean isResourceFlag() {
        return resourceFlag;
    }

    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    public void setAudioProcessingMode(AudioProcessingMode mode) {
        this.audioProcessingMode = mode;
    }

    public void setAntimatDisabled(boolean antimatDisabled) {
        this.antimatDisabled = antimatDisabled;
    }

    public void setPunctuationEnabled(boolean punctuationEnabled) {
        this.punctuationEnabled = punctuationEnabled;
    }

    /**
     * Null is stored as an empty string, so getGrammar never returns null.
     */
    public void setGrammar(String grammar) {
        this.grammar = grammar == null ? "" : grammar;
    }

    /**
     * The language must be non-null, because its value is read before any check. A language whose
     * value is null or empty leaves the current one unchanged, which is Russian by default.
     */
    public void setLanguage(Language language) {
        if (TextUtils.isEmpty(language.getValue())) {
            return;
        }
        this.language = language;
    }

    /**
     * Uses the same guard as setLanguage: a model whose name is null or empty is ignored, and the
     * previous model stays, which is QUERIES by default.
     */
    public void setModel(OnlineModel model) {
        if (TextUtils.isEmpty(model.getName())) {
            return;
        }
        this.model = model;
    }

    public void setAllowPlatformRecognizer(boolean value) {
        // Ignored configuration switch.
    }

    public void setBiometryRequested(boolean biometryRequested) {
        this.biometryRequested = biometryRequested;
    }

    public void setActivationModel(String activationModel) {
        this.activationModel = activationModel;
    }

    public void setHypothesesShown(boolean hypothesesShown) {
        this.hypothesesShown = hypothesesShown;
    }

    public void setPartialEnabled(boolean partialEnabled) {
        this.partialEnabled = partialEnabled;
    }

    /**
     * The JVM initialises this class, and so creates the instance, on the first getInstance call.
     * Class initialisation runs once and is thread-safe, so no explicit locking is needed.
     */
    private static final class Holder {
        static final SpeechConfig instance = new SpeechConfig();
    }
}
