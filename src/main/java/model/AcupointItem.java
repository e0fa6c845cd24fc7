/*
 * Holds one acupoint's index data together with per-item state that is filled in later. That state
 * is the user's note with its loaded and modified flags, the cached English name, and the point's
 * text plus one translation tagged with its language.
 */
package model;

import easy.tzy.Group;

/**
 * An acupoint: its index row, the user's note and its text, loaded on demand.
 */
public class AcupointItem extends BaseItem {
    public String pinyin;
    public boolean favorite;
    public String alias;
    /**
     * Cache of the english-mapping lookup; null until looked up.
     */
    public String englishName;

    public String note;
    public boolean noteModified;
    public boolean noteLoaded;

    private String content;
    private String localizedContent;
    private String contentLanguage;

    public AcupointItem(String name, Group parent) {
        super(name, parent);
    }

    public void setNote(String note) {
        this.note = note;
        // The note counts as loaded even when it is null or empty.
        this.noteLoaded = true;
    }

    public boolean hasNote() {
        return note != null && note.length() > 0;
    }

    public boolean hasAlias() {
        return alias != null && alias.length() > 0;
    }

    public void setText(String text) {
        this.content = text;
    }

    public void setTranslation(String text, String lang) {
        this.localizedContent = text;
        // Text and language are replaced together, so the language always describes the stored
        // translation.
        this.contentLanguage = lang;
    }

    public String getContent() {
        return content;
    }

    public String getLocalizedContent() {
        return localizedContent;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public boolean isContentLoaded() {
        // A translation alone already counts as loaded content.
        return content != null || localizedContent != null;
    }
}
