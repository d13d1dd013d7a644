package com.galmerio.printservicepluginlib;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filters of the settings dialogs' text fields.
 */
public final class InputFilters {

    public static final InputFilter maxLength4 = new InputFilter.LengthFilter(4);
    public static final InputFilter maxLength8 = new InputFilter.LengthFilter(8);
    public static final InputFilter maxLength64 = new InputFilter.LengthFilter(64);

    /**
     * Keeps only printable ASCII characters (space to '~') of what is typed or pasted.
     */
    public static final InputFilter printableFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c >= 0x20 && c <= 0x7E) {
                    kept.append(c);
                }
            }
            // null keeps the input unchanged when nothing was dropped
            return kept.length() == end - start ? null : kept;
        }
    };

    private InputFilters() {
    }
}
