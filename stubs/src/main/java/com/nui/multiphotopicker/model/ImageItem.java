// Small working replacement of the multi photo picker (not served by any registry): a picked image.
package com.nui.multiphotopicker.model;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String sourcePath;
}
