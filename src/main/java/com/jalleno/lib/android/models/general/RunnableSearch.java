package com.jalleno.lib.android.models.general;

/**
 * Base threaded search class.
 */
public class RunnableSearch implements Runnable {

    private String searchedQuery;

    public void setSearchedQuery(String searchedQuery) {
        this.searchedQuery = searchedQuery;
    }

    public String getSearchedQuery() {
        return searchedQuery;
    }


    /**
     * Does nothing; subclasses must override it to search, and can read the query through
     * getSearchedQuery.
     */
    @Override
    public void run() {
        // override to run your own code
    }
}
