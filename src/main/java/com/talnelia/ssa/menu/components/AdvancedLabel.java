/*
 * A text area that measures its own text each time it paints, so callers can read a width and
 * height for it. Painting calls updateLongestLineWidth, which wraps the text into lines no wider
 * than 100 pixels, takes the line with the most characters, and stores its font width plus 5 and
 * the font's ascent plus descent. getStringDimensions returns these two values, and isInit tells
 * whether a paint has measured them yet.
 */
package com.talnelia.ssa.menu.components;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class AdvancedLabel extends JTextArea{
	private String _text = "";
	private float _width = 0;
	private float _height = 0;
	private boolean _init = false;

	/**
	 * The caret is kept from following text changes.
	 */
	public AdvancedLabel() {
        DefaultCaret caret = (DefaultCaret) getCaret();
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    }

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		updateLongestLineWidth((Graphics2D) g);
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		_text = text;
	}

	/**
	 * Greedy word wrap: lineStringBuilder tries the line with the next word, while
	 * lineStringBuilder2 keeps the last version that fitted. If "alpha beta" measures 90 and
	 * "alpha beta gamma" 130 against the limit of 100, "alpha beta" is emitted and "gamma" starts
	 * the next line. A word wider than the limit still ends up on a line of its own.
	 */
	private ArrayList<String> getTextByLines(Graphics2D graphics){
		String fullText = getText();
		ArrayList<String> lines = new ArrayList<>();

		FontMetrics fontMetrics = graphics.getFontMetrics(this.getFont());
		int width = this.getWidth();
		// A width of 0, as before layout, or one above 100 is clamped to 100, so the wrap limit is
		// never wider than 100 pixels.
		if(width == 0 || width > 100) {
			width = 100;
		}

		StringBuilder lineStringBuilder = new StringBuilder();
		StringBuilder lineStringBuilder2 = new StringBuilder();
		String words[] = fullText.split(" ");
		for(String word : words){
			if(lineStringBuilder.length() != 0) {
				lineStringBuilder.append(" ");
			}
			lineStringBuilder.append(word);
			String lineString = lineStringBuilder.toString();

			int stringWidth = fontMetrics.stringWidth(lineString);
			if (stringWidth > width) {
				lines.add(lineStringBuilder2.toString());
				lineStringBuilder = new StringBuilder();
				lineStringBuilder2 = new StringBuilder();
				lineStringBuilder.append(word);
				lineStringBuilder2.append(word);
			} else {
				if(lineStringBuilder2.length() != 0) {
					lineStringBuilder2.append(" ");
				}
				lineStringBuilder2.append(word);
			}
		}
		lines.add(lineStringBuilder2.toString());

		return lines;
	}

	private String getLongestLine(Graphics2D graphics){
		ArrayList<String> lines = getTextByLines(graphics);
		String longestLine = "";
		for (String line: lines) {
			// Longest by character count, not by measured width.
			if (line.length() > longestLine.length()) {
				longestLine = line;
			}
		}

		// If the text is empty, or every line is empty, the stored raw text is measured instead.
		if(longestLine.length() == 0) {
			longestLine = _text;
		}

		return longestLine;
	}

	public void updateLongestLineWidth(Graphics2D graphics){
		if(graphics == null) {
			return;
		}

		String longestLine = getLongestLine(graphics);
		Font font = getFont();
		FontRenderContext frc = graphics.getFontRenderContext();
		_width = (float)font.getStringBounds(longestLine, frc).getWidth() + 5;

		// Height comes from the font's metrics for the raw text, so it is one line's height
		// however many lines the wrap produced.
		LineMetrics lm = font.getLineMetrics(_text, frc);
		float ascent = lm.getAscent();
		float descent = lm.getDescent();
		_height = ascent + descent;
		_init = true;
	}

	public float[] getStringDimensions() {
		return new float[]{_width, _height};
	}

	public boolean isInit(){
		return _init;
	}
}
