package com.jalleno.lib.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.jalleno.lib.android.utils.RxConstants;

/**
 * Utilities formatting {@link DrugsDbOpenHelper#getReadableDatabase()} responses into usable cursors;
 */
public class DrugsTableUtils implements BaseColumns {

    /**
     * Must equal the number of "?" placeholders in each word group built by createWhere.
     */
    private static final int AMOUNT_OF_COLUMNS_IN_QUERY = 4;

    public static final String SIZE = "size";
    public static final String NAME = "drugname";
    public static final String FORM = "drugform";
    /**
     * Must match the column name exactly as stored in the drugs table.
     */
    public static final String STRENGTH = "strenght";
    public static final String AMP = "amp";
    public static final String AMPP = "ampp";
    public static final String DRUG_CODE = "drug_code";
    public static final String FULLDRUGNAME = "fullDrugName";
    public static final String VMP = "vmp";
    public static final String VMPP = "vmpp";

    private static final String TABLE_NAME = "drugs";
    /**
     * Appends the value plus a space only when it is non-null and non-empty, so missing parts
     * leave no double spaces.
     */
    private static final String FIST_AND_MIDDLE_CASE = "CASE WHEN %s not null and %s != '' THEN %s||' ' ELSE '' END ||";
    private static final String LAST_CASE = "CASE WHEN %s not null and %s != '' THEN %s ELSE '' END";

    /**
     * Uses {@link DrugsDbOpenHelper#getReadableDatabase()} to get an instance of database.
     *
     * @param context being the context used to reach the database helper
     * @param searchedQuery being the search parameter (string that is split into single words and carried into the search)
     * @return a cursor with the results of the query, or null if nothing matched
     */
    public static Cursor getMatchingDrugsCursor(Context context, String searchedQuery) {

        SQLiteDatabase readableDatabase = DrugsDbOpenHelper.getInstance(context).getReadableDatabase();

        String selection = createWhere(searchedQuery);
        String[] selectionArgs = createWhereArgs(searchedQuery);
        String fullName = createFullName();
        String[] whatToReturn = new String[] { _ID, DRUG_CODE, NAME, STRENGTH, FORM, SIZE, VMP, VMPP, AMP, AMPP, fullName};

        return query(readableDatabase, selection, selectionArgs, whatToReturn, TABLE_NAME);
    }

    /**
     * Example: name "Aspirin", strength "75mg", form null, size "28" gives "Aspirin 75mg 28". An
     * empty size leaves a trailing space.
     */
    private static String createFullName() {
        return String.format("%s%s%s%s AS %s",
                String.format(RxConstants.LOCALE, FIST_AND_MIDDLE_CASE, NAME, NAME, NAME),
                String.format(RxConstants.LOCALE, FIST_AND_MIDDLE_CASE, STRENGTH, STRENGTH, STRENGTH),
                String.format(RxConstants.LOCALE, FIST_AND_MIDDLE_CASE, FORM, FORM, FORM),
                String.format(RxConstants.LOCALE, LAST_CASE, SIZE, SIZE, SIZE),
                FULLDRUGNAME);
    }

    /**
     * Each word must match at least one of four columns, and every word must match (AND). Word
     * order does not matter. "para 500" gives two groups and eight arguments.
     */
    private static String createWhere(String searchedQuery) {
        String[] words = getEachWordFromSearchedQuery(searchedQuery);
        StringBuilder selection = new StringBuilder();
        for (int i = 0, length = words.length; i < length; i++) {
            // SQLite allows the fullDrugName alias from the select list to be used here.
            String partCreation = "(drugname like ? or drugform like ? or strenght like ? or fullDrugName like ? ) ";
            selection.append(partCreation);

            if (i < length - 1) {
                selection.append(" AND ");
            }
        }
        return selection.toString();
    }

    private static String[] createWhereArgs(String searchedText) {
        String[] words = getEachWordFromSearchedQuery(searchedText);
        // Argument order must follow the placeholder order: four copies per word, word by word.
        String[] arguments = new String[words.length * AMOUNT_OF_COLUMNS_IN_QUERY];
        for (int i = 0, wordsLength = words.length; i < wordsLength; i++) {
            String word = words[i];
            for (int columnIndex = 0; columnIndex < AMOUNT_OF_COLUMNS_IN_QUERY; columnIndex++) {
                // The word is wrapped in %...% to match anywhere. A "%" or "_" typed by the user
                // also acts as a wildcard.
                arguments[i * AMOUNT_OF_COLUMNS_IN_QUERY + columnIndex] = "%" + word + "%";
            }
        }
        return arguments;
    }

    private static String[] getEachWordFromSearchedQuery(String searchedQuery) {
        try {
            // An empty query yields one empty word, so "%%" matches any non-null value. Repeated
            // spaces also produce empty words that match broadly.
            return searchedQuery.split(" ");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Method that formats {@link SQLiteDatabase#query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)} response into usable cursor;
     *
     * @param db            being the instance of database we want to use
     * @param select        holds the selection specification
     * @param selectionArgs the arguments to the selection specification
     * @param columns       the columns to return in the cursor
     * @param table         the table to query from
     * @return formatted cursor, or null if the query returned no rows;
     */
    private static Cursor query(SQLiteDatabase db, String select, String[] selectionArgs, String[] columns, String table) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        Cursor result = builder.query(db, columns, select, selectionArgs, null, null, null);
        // An empty result is closed here and reported as null. A non-null cursor is already on its
        // first row, and the caller must close it.
        if (result == null) {
            return null;
        } else if (!result.moveToFirst()) {
            result.close();
            return null;
        } else {
            return result;
        }
    }
}
