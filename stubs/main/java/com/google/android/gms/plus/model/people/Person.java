/*
 * Stand-in for Google+'s Person (sign-in service, not rebuilt): the signed-in account's
 * profile.
 */
package com.google.android.gms.plus.model.people;

public class Person {
	private final String id;
	private final String displayName;
	private final String url;
	private final Image image;

	public Person(String id, String displayName, String url, String imageUrl) {
		this.id = id;
		this.displayName = displayName;
		this.url = url;
		this.image = new Image(imageUrl);
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUrl() {
		return url;
	}

	public Image getImage() {
		return image;
	}

	public static class Image {
		private final String url;

		public Image(String url) {
			this.url = url;
		}

		/** The photo's address; like Google's, it ends in its size ("sz=50"). */
		public String getUrl() {
			return url;
		}
	}
}
