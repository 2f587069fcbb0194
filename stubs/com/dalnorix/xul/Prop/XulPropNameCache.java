// Stand-in for the XUL engine's property name table: the tag ids callers pass to
// XulView.setAttr(int, String) / setStyle(int, String), and their names.
package com.dalnorix.xul.Prop;

public class XulPropNameCache {
	public static class TagId {
		public static final int X = 1;
		public static final int Y = 2;
		public static final int WIDTH = 3;
		public static final int HEIGHT = 4;
		public static final int COMPONENT = 5;
		public static final int DIRECTION = 6;
		public static final int ALIGN = 7;
		public static final int DISPLAY = 8;
		public static final int IMAGE_0 = 9;
		public static final int IMAGE_0_VISIBLE = 10;
		public static final int IMAGE_1_VISIBLE = 11;
		public static final int TEXT = 12;
	}

	private static final String[] NAMES = {null, "x", "y", "width", "height", "component", "direction",
			"align", "display", "img.0", "img.0.visible", "img.1.visible", "text"};

	/** View-model plumbing: the name of a tag id, or null. */
	public static String nameOf(int tagId) {
		return tagId > 0 && tagId < NAMES.length ? NAMES[tagId] : null;
	}
}
