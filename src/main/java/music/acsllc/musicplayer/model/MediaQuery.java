/*
 * Holds the five arguments of a content resolver query as final fields. The Builder collects them
 * in any order and build copies them across, leaving any part that was never set null.
 */
package music.acsllc.musicplayer.model;

import android.net.Uri;

/**
 * The arguments of one content resolver query. Built with MediaQuery.Builder; unset parts stay
 * null.
 */
public class MediaQuery {
	public final Uri uri;
	public final String[] projection;
	public final String selection;
	public final String[] selectionArgs;
	public final String sortOrder;

	/**
	 * The arrays are stored by reference, so changing projection or selectionArgs after building
	 * also changes this query.
	 */
	private MediaQuery(Builder builder) {
		this.uri = builder.uri;
		this.projection = builder.projection;
		this.selection = builder.selection;
		this.selectionArgs = builder.selectionArgs;
		this.sortOrder = builder.sortOrder;
	}

	/**
	 * Each setter returns the builder for chaining and overwrites any earlier value, so one
	 * builder can build several queries.
	 */
	public static class Builder {
		private Uri uri;
		private String[] projection;
		private String selection;
		private String[] selectionArgs;
		private String sortOrder;

		public Builder uri(Uri uri) {
			this.uri = uri;
			return this;
		}

		public Builder projection(String[] projection) {
			this.projection = projection;
			return this;
		}

		public Builder selection(String selection) {
			this.selection = selection;
			return this;
		}

		public Builder selectionArgs(String[] selectionArgs) {
			this.selectionArgs = selectionArgs;
			return this;
		}

		public Builder sortOrder(String sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		public MediaQuery build() {
			return new MediaQuery(this);
		}
	}
}
