package com.zenrivo.watchcontrol.provider.sql;

import android.net.Uri;

import java.util.List;

/**
 * Splits a ProviderCommonAttribute content URI for InfocusBaseProvider: the first path segment
 * is the table name; the selection and its arguments are passed on as they are.
 */
public class AnalyzeProviderUri {
	public String table_name;
	public String where;
	public String[] args;

	public AnalyzeProviderUri(Uri uri) {
		this(uri, null, null);
	}

	public AnalyzeProviderUri(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		// Only the first segment is used, so any later segment is ignored. An empty path gives a
		// null table_name.
		table_name = segments.isEmpty() ? null : segments.get(0);
		where = selection;
		// The selection arguments array is stored as passed, not copied.
		args = selectionArgs;
	}
}
