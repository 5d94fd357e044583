// Plain stand-in for the ShareSDK demo share panel (not served by any registry): what would be shared.
package com.example.sharesdk;

public class ShareModel {
	private String title;
	private String text;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImageUrl(String imageUrl) {
	}
}
