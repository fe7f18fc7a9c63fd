/*
 * Stores recent drug search queries under a fixed authority, which App.onCreate passes to the
 * library as the drugs provider.
 */
package com.valriria.medsxpress.android;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Content provider for the recent drugs search suggestions.
 */
public class DrugSuggestionsProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY = "com.valriria.medsxpress.android.DrugSuggestionsProvider";
    /**
     * Query mode stores only the query text, with no second display line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public DrugSuggestionsProvider()
    {
        setupSuggestions( AUTHORITY, MODE );
    }
}
