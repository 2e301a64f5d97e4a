/*
 * Draws a speech-bubble background for a LinearLayout: a rounded rectangle with a triangular arrow
 * on its top edge when direction is 0 and on its bottom edge otherwise. The shape is filled by
 * tiling the mainmenu_bg bitmap. Arrow size, position and corner radius come from XML attributes
 * or setters, and onDraw derives the outline from them and the current size on each draw. It also
 * sets padding on every draw so children sit inside the body rather than over the arrow.
 */
package com.zenvavan.px.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenvavan.px.R;
import com.zenvavan.px.util.PhoneUtils;

public class MyLinearLayout extends LinearLayout {

	/**
	 * These defaults apply only when built from code; the XML constructor replaces them with
	 * attribute values.
	 */
	private int arrowMaxHeight = 30;
	private int arrowMaxWidth;

	private int radius;

	private int backgroundColor;

	private int arrowStartX;

	private int arrowEndX;

	private int direction = 0;

	private Context context;

	/**
	 * top is the padding top and bottom the getBottom value, both read once in initAttrs; onDraw
	 * adds them to the arrow height or to 25 px when setting padding. The code-only constructor
	 * leaves both at 0.
	 */
	int top;
	int bottom;

	public void setArrowMaxHeight(int arrowMaxHeight) {
		this.arrowMaxHeight = arrowMaxHeight;
	}

	public void setArrowMaxWidth(int arrowMaxWidth) {
		this.arrowMaxWidth = arrowMaxWidth;
	}

	public void setArrowStartX(int arrowStartX) {
		this.arrowStartX = arrowStartX;
	}

	public void setArrowEndX(int arrowEndX) {
		this.arrowEndX = arrowEndX;
	}

	public MyLinearLayout(Context context) {
		super(context);
		// LinearLayout skips onDraw when it has no background, so drawing must be enabled for the
		// bubble to appear.
		setWillNotDraw(false);
		this.context = context;
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		initAttrs(context, attrs);
		this.context = context;
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MyLinearLayout);
		// Pixel defaults are 30 for arrow height, width and both x positions and 20 for the corner
		// radius; direction defaults to 0.
		arrowMaxHeight = typedArray.getDimensionPixelSize(R.styleable.MyLinearLayout_arrowMaxHeight, 30);
		direction = typedArray.getInt(R.styleable.MyLinearLayout_direction, 0);

		arrowStartX = typedArray.getDimensionPixelSize(R.styleable.MyLinearLayout_arrowStartX, 30);
		arrowEndX = typedArray.getDimensionPixelSize(R.styleable.MyLinearLayout_arrowEndX, 30);
		arrowMaxWidth = typedArray.getDimensionPixelSize(R.styleable.MyLinearLayout_arrowMaxWidth, 30);
		radius = typedArray.getDimensionPixelSize(R.styleable.MyLinearLayout_radius, 20);
		backgroundColor = typedArray.getColor(R.styleable.MyLinearLayout_backgroundColor, 0xffffffff);
		typedArray.recycle();

		top = getPaddingTop();
		bottom = getBottom();

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		int pRadius = radius;
		// The left and right edges, and the body edge opposite the arrow, are drawn 10 dp in from
		// the view bounds.
		int pAntialias = PhoneUtils.DpToPix((Activity) context, 10);
		// left
		int px1 = 0 + pAntialias;
		// right
		int px2 = getWidth() - pAntialias;

		// When both x positions are 0 the arrow is centred: width 400 and arrowMaxWidth 30 give
		// base start 185, tip 200 and base end 215. The results are stored in the fields, so later
		// draws keep this position even if the width changes.
		if (arrowMaxHeight != 0 && arrowStartX == 0 && arrowEndX == 0) {
			arrowStartX = (getWidth() - arrowMaxWidth) / 2;
			arrowEndX = getWidth() / 2;

		}
		// Negative positions count back from the right inset edge, e.g. px2 380 and arrowStartX
		// -60 give 320; the field is overwritten, so this shift happens once.
		if (arrowStartX < 0) {
			arrowStartX += px2;
		}
		if (arrowEndX < 0) {
			arrowEndX += px2;
		}

		int pxs;
		int pxm;
		int pxe;

		// The tip sits at arrowEndX, and the base runs from arrowStartX to arrowStartX +
		// arrowMaxWidth.
		pxs = arrowStartX;
		pxm = arrowEndX;
		pxe = arrowStartX + arrowMaxWidth;
		// Up arrow: the body starts at y = arrowMaxHeight and the tip touches y 0; the top padding
		// pushes children below the arrow.
		if (direction == 0) {
			int py1 = arrowMaxHeight;
			int py2 = getHeight() - pAntialias;
			int pye = 0;
			int pys = py1;
			setPadding(getPaddingLeft(), arrowMaxHeight + top, getPaddingRight(),
					bottom + 25);
			create(px1, py1, px2, py2, pRadius, pxs, pxm, pys, pxe, pye,
					canvas);
		} else {
			// Down arrow: the body ends arrowMaxHeight above the bottom, and the tip reaches the
			// view's bottom edge.
			int py1 = 0 + pAntialias;
			int py2 = getHeight() - arrowMaxHeight;
			int pye = getHeight();
			int pys = py2;
			setPadding(getPaddingLeft(), top + 25, getPaddingRight(), bottom
					+ arrowMaxHeight);
			drawUpRect(px1, py1, px2, py2, pRadius, pxs, pxm, pys, pxe, pye,
					canvas);
		}
	}

	public int getArrowHeight() {
		return arrowMaxHeight;
	}

	public void setArrowHeight(int arrowHeight) {
		this.arrowMaxHeight = arrowHeight;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	private void create(int px1, int py1, int px2, int py2, int pRadius,
			int pxs, int pxm, int pys, int pxe, int pye, Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 定义一个画笔
		// The bitmap is decoded on each call and tiled in both directions, so the fill covers any
		// bubble size.
		Bitmap footerBG = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.mainmenu_bg);
		Shader myShader = new BitmapShader(footerBG, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		paint.setShader(myShader);
		paint.setStrokeWidth(1); // 画笔宽度
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		Path path = new Path();
		// The outline starts just right of the top-left corner and passes through the arrow on the
		// top edge. Each quadTo with its control point on a corner rounds that corner over pRadius
		// pixels, e.g. 20.
		path.moveTo(px1 + pRadius, py1);
		path.lineTo(pxs, pys);
		path.lineTo(pxm, pye);
		path.lineTo(pxe, pys);

		path.lineTo(px2 - pRadius, py1);
		path.quadTo(px2, py1, px2, py1 + pRadius);
		path.lineTo(px2, py2 - pRadius);

		path.quadTo(px2, py2, px2 - pRadius, py2);
		path.lineTo(px1 + pRadius, py2);
		path.quadTo(px1, py2, px1, py2 - pRadius);

		path.lineTo(px1, py1 + pRadius);
		path.quadTo(px1, py1, px1 + pRadius, py1);
		path.close();
		canvas.drawPath(path, paint);
	}

	public void drawUpRect(int px1, int py1, int px2, int py2, int pRadius,
			int pxs, int pxm, int pys, int pxe, int pye, Canvas canvas) {

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 定义一个画笔
		Bitmap footerBG = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.mainmenu_bg);
		Shader myShader = new BitmapShader(footerBG, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		paint.setShader(myShader);
		paint.setStrokeWidth(1); // 画笔宽度
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		Path path = new Path();
		// Same outline as create, but the three arrow points are visited on the bottom edge,
		// between the bottom-right and bottom-left corners.
		path.moveTo(px1 + pRadius, py1);
		path.lineTo(px2 - pRadius, py1);
		path.quadTo(px2, py1, px2, py1 + pRadius);
		path.lineTo(px2, py2 - pRadius);
		path.quadTo(px2, py2, px2 - pRadius, py2);
		path.lineTo(pxs, pys);
		path.lineTo(pxm, pye);
		path.lineTo(pxe, pys);
		path.lineTo(px1 + pRadius, py2);
		path.quadTo(px1, py2, px1, py2 - pRadius);
		path.lineTo(px1, py1 + pRadius);
		path.quadTo(px1, py1, px1 + pRadius, py1);
		path.close();
		canvas.drawPath(path, paint);
	}

}
