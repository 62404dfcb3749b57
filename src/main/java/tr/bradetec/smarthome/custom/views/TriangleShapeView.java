package tr.bradetec.smarthome.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import tr.bradetec.smarthome.PrefixedLogger;

public class TriangleShapeView extends View{
	
	
	public TriangleShapeView(Context context) {
		super(context);
	}

	public TriangleShapeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TriangleShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private static final PrefixedLogger log = new PrefixedLogger("TriangleShapeView");
	
	private int percentage = 50;
	public int getPercentage() {
		return this.percentage;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int contentWidth = getWidth();
		int contentHeight = getHeight();
		
		int fillWidth = percentage * contentWidth / 100;
		
		// height of the filled part, following the slope of the hypotenuse
		int fillHeight = fillWidth * contentHeight / contentWidth;
		
		// Initialize a new Paint instance to draw the triangle outline
		Paint rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStrokeWidth(2f);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeJoin(Paint.Join.ROUND);
		rectPaint.setColor(Color.WHITE);
		
		// alt kenar cizimi
		canvas.drawLine(0, contentHeight, contentWidth, contentHeight, rectPaint);
		// sag kenar cizimi
		canvas.drawLine(contentWidth, contentHeight, contentWidth, 0, rectPaint);
		// hipotenus cizimi
		canvas.drawLine(contentWidth, 0, 0, contentHeight, rectPaint);
		
		Path screenPath = new Path();
		screenPath.moveTo(0, contentHeight);
		screenPath.lineTo(fillWidth, contentHeight);
		screenPath.lineTo(fillWidth, contentHeight - fillHeight);
		screenPath.lineTo(0, contentHeight);
		screenPath.close();
		
		// Initialize a new Paint instance to draw the filled part of the triangle
		Paint percentagePaint = new Paint();
		percentagePaint.setColor(Color.WHITE);
		canvas.drawPath(screenPath, percentagePaint);
	}
	
	public void setPercentage(int percentage) {
		this.percentage = 0 > percentage ? 0 : (percentage > 100 ? 100 : percentage);
		this.invalidate();
	}


}
