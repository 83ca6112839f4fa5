/*
 * Pairs a query with the callback the worker runs after searching.
 */
package app.bible.search;

class SearchRequest
{
	String query;
	SearchIndex.SearchCallback callback;
}
