/*
 * Shows a digit string as an Interleaved 2 of 5 barcode drawn on a white view. setBarcode stores
 * the string and calls generateBarcode, which builds mEncodedBarcode as a row of '1' (black) and
 * '0' (white) modules: start pattern, then one 18-module block per digit pair, then stop pattern.
 * onDraw passes that string to drawRect, which merges runs of '1' into rectangles sized from the
 * width and height saved by onSizeChanged. Every constructor loads TESTNUMBER, so mEncodedBarcode
 * is set before the first draw.
 */
package com.drarivio.barcodes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Interleaved2of5Barcode extends View {

	String mEncodedBarcode;
	String mBarcode;
	int mWidth;
	int mHeight;
	
	final static String TESTNUMBER = "0178700000017512";
	
	final static Paint BLACK = new Paint();
	
	static {
		BLACK.setColor(Color.BLACK);
		BLACK.setStrokeWidth(0f);
	}
	
	public Interleaved2of5Barcode(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		setBarcode(TESTNUMBER);		
	}
	
	public Interleaved2of5Barcode(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
		setBarcode(TESTNUMBER);
	}
	
	public Interleaved2of5Barcode(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.WHITE);
		setBarcode(TESTNUMBER);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
	}
	
	public void setBarcode(String barcode) {
		// Calling with the current string skips re-encoding and redraw; a null argument throws
		// NullPointerException from equals.
		if (!barcode.equals(mBarcode)){
			mBarcode = barcode;
			generateBarcode();
			invalidate();
		}
	}
	
	public void clearBarcode() {
		// An empty mEncodedBarcode makes drawRect return at once, so nothing is drawn.
		mBarcode = "";
		mEncodedBarcode = "";
		invalidate();
	}

	private void generateBarcode() {
		StringBuffer encodeTemp = new StringBuffer(mBarcode);
		StringBuffer encodedBarcode = new StringBuffer(initiator());
		// Digits are encoded in pairs, so an odd count gets a leading zero, e.g. "123" becomes
		// "0123".
		if ((encodeTemp.length() % 2) != 0) // if it is odd, then put a '0' in front
			encodeTemp.insert(0, '0');
		for (int i = 0; i < encodeTemp.length(); i += 2) {
			// The first digit of a pair sets the five bars and the second the five spaces between
			// them; a narrow element is one module and a wide one is three. Pair "00" (pattern
			// NNWWN for both) gives 1,0,1,0,111,000,111,000,1,0, which is 18 modules.
			for (int j = 0; j < 5; j++) {
				encodedBarcode.append(isBarNarrowForDigit(encodeTemp.charAt(i), j) ? "1" : "111");
				encodedBarcode.append(isBarNarrowForDigit(encodeTemp.charAt(i + 1), j) ? "0" : "000");
			}
		}
		encodedBarcode.append(terminator());
		mEncodedBarcode = encodedBarcode.toString();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawRect(canvas);
	}
	
	void drawBarInRect(Canvas canvas, RectF rect) {
		canvas.drawRect(rect, BLACK);
	}
	
	void drawRect(Canvas canvas) {
		if (mEncodedBarcode.length() == 0)
			return;	
		final double barWidth = Math.floor(mWidth / mEncodedBarcode.length());
		if (barWidth < 1.0)
			throw new IllegalArgumentException("Barcode can not fit in view.");
		
		double xPosition = (mWidth - (mEncodedBarcode.length() * barWidth)) / 2;
		boolean bPaint = false;
		int i = 0;
		int count = 0;
		
		while (i < mEncodedBarcode.length()) {
			if (mEncodedBarcode.charAt(i) == '1') {
				if (!bPaint) {
					bPaint = true;
				}
				count++;
				// The pattern ends on a '1', and no '0' follows to flush the last run, so it is
				// drawn here.
				if (i == mEncodedBarcode.length() - 1) {
					drawBarInRect(canvas, new RectF((float)xPosition, 0, (float)((count * barWidth) + xPosition), mHeight));
				}
			}
			else {
				if (bPaint) {
					drawBarInRect(canvas, new RectF((float)xPosition, 0, (float)((count * barWidth) + xPosition), mHeight));
				}
				// Skips the finished bar plus the single white module; longer white runs advance
				// one module per '0'.
				xPosition += (count + 1) * barWidth;
				count = 0;
				bPaint = false;
			}
			i++;
		}
	}
	
	private String initiator() {
		return "1010"; 
	}
	
	private String terminator() {
		return "11101"; 
	}
	
	/**
	 * Returns whether element nIndex (0 to 4) of the digit's width pattern is narrow; any
	 * character that is not a digit counts as all narrow.
	 */
	private boolean isBarNarrowForDigit(char digit, int nIndex) {
		
		String barGroup = null;
        switch (digit) {
        case '0':
        	barGroup = "NNWWN";
        	break;
        case '1':
        	barGroup = "WNNNW";
        	break;
        case '2':
        	barGroup = "NWNNW";
        	break;
        case '3':
        	barGroup = "WWNNN";
        	break;
        case '4':
        	barGroup = "NNWNW";
        	break;
        case '5':
        	barGroup = "WNWNN";
        	break;
        case '6':
        	barGroup = "NWWNN";
        	break;
        case '7':
        	barGroup = "NNNWW";
        	break;
        case '8':
        	barGroup = "WNNWN";
        	break;
        case '9':
        	barGroup = "NWNWN";
        	break;
        default:
        	barGroup = "NNNNN";
        	break;
        }
		
        return barGroup.charAt(nIndex) == 'N';
	}
	
}
