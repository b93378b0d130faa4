package com.evvivo.architect;

/**
 * Font options of a text label. Colours are ARGB, the font style is 1 for bold, 2 for italic and
 * anything else for normal.
 */
class StyleOptionsFont {

	private final int fontColor;
	private final int fontStyle;
	private final int backgroundColor;

	public StyleOptionsFont(int fontColor, int fontStyle, int backgroundColor) {
		this.fontColor = fontColor;
		this.fontStyle = fontStyle;
		this.backgroundColor = backgroundColor;
	}

	public int getFontColor() {
		return this.fontColor;
	}

	public int getFontStyle() {
		return this.fontStyle;
	}

	public int getBackgroundColor() {
		return this.backgroundColor;
	}
}
