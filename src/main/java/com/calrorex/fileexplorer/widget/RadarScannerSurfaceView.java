/*
 * A SurfaceView that paints an animated scan figure in onDraw, centred on itself or on an aligned
 * view. When the surface is created, a background thread starts calling postInvalidate and
 * advanceSweep about every 20 ms while the surface is valid. It stops when the surface is
 * destroyed. sweepAngle is the shared animation state. In full mode it counts 0 to 99 pixels and
 * three fading rings expand outward. Otherwise it counts 0 to 359 degrees and a radar arm rotates
 * with a gradient wedge. The value -1 means nothing is drawn.
 */
package com.calrorex.fileexplorer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class RadarScannerSurfaceView extends SurfaceView
		implements SurfaceHolder.Callback {
	private boolean scanning = true;
	private boolean sweepFull = true;
	private int backgroundColor = 0xffffffff;
	private int[] circleRadii;
	/**
	 * Volatile because the scan thread writes it and the UI thread reads it while drawing.
	 */
	volatile float sweepAngle = -1.0f;
	private int[] sweepColors;
	private Paint paint, sweepPaint;
	private Matrix matrix;
	private int centerX = 0, centerY = 0;
	private float density = 1.0f;
	private View alignView;
	private Paint.Style paintStyle = Paint.Style.STROKE;
	private int alpha = 255, red = 36, green = 178, blue = 202;
	private int color = 0xffffffff;
	
	private ScanThread scanThread;

	public RadarScannerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public class ScanThread extends Thread {
		public boolean running = false;
		private RadarScannerSurfaceView view = null;
		private SurfaceHolder holder = null;
		public ScanThread(RadarScannerSurfaceView view, SurfaceHolder holder) {
			this.view = view;
			this.holder = holder;
		}
		
		@Override
		public void run() {
			try {
				// Waits 600 ms before the first frame.
				Thread.sleep(600);
				while(running){
					// While the surface is not valid, the thread polls every 40 ms without drawing
					// or advancing.
					if((null != view) && holder.getSurface().isValid()) {
						view.postInvalidate();
						Thread.sleep(20);
						view.advanceSweep();
					} else {
						try {
							Thread.sleep(40);
						} catch (InterruptedException e) {
						}
					}
				}
			} catch (InterruptedException e) {
				// Interruption, sent by surfaceDestroyed, ends the loop. The thread then pauses 40
				// ms more and exits.
				try {
					Thread.sleep(40);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	private void init(Context context) {
		// Without this, a SurfaceView skips onDraw.
		this.setWillNotDraw(false);
		this.getHolder().addCallback(this);
		// Circle Paint
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		// Sweep Paint
		sweepPaint = new Paint();
		sweepPaint.setAntiAlias(true);
		sweepPaint.setARGB((int)(alpha * .4), red, green, blue);
		sweepPaint.setStyle(Paint.Style.FILL);
		// Sweep gradient
		sweepColors = new int[]{0x00ffffff, 0xff24b2ca, 0x00ffffff, 0xff24b2ca, 0x00ffffff};
		matrix = new Matrix();

		density = getResources().getDisplayMetrics().density;
	}

	private void drawFrame(Canvas canvas) {
		// Both positions are in window coordinates, so subtracting gives the aligned view's centre
		// relative to this view. For example, an aligned view at (300,500) that is 100 by 60,
		// inside this view at (0,200), gives a centre of (350,330).
		if (alignView != null) {
			int[] location = new int[2];
			alignView.getLocationInWindow(location);
			int[] rootLocation = new int[2];
			getLocationInWindow(rootLocation);
			location[0] -= rootLocation[0];
			location[1] -= rootLocation[1];
			centerX = location[0] + alignView.getWidth() / 2;
			centerY = location[1] + alignView.getHeight() / 2;
		} else {
			centerX = canvas.getWidth() / 2;
			centerY = canvas.getHeight() / 2;
		}

		if ( scanning ) {
			if ( sweepFull ) {
				// The radii scale with screen density. At density 2 the full mode gives 100, 200,
				// 300, 400, and drawRings uses only the first.
				int startCircle = (int)(density*50);
				circleRadii = new int[]{startCircle, startCircle*2, startCircle*3, startCircle*4};
				drawRings(canvas);
			} else {
				int startCircle = (int)(density*40);
				circleRadii = new int[]{startCircle, startCircle*2, startCircle*3, startCircle*4};
				drawSweep(canvas);
			}
		}
	}

	private void drawRings(Canvas canvas) {
		// Ring k, for k from 0 to 2, has radius (k+1)·r0 + sweepAngle and alpha 255·(1 −
		// (sweepAngle + k·r0)/(3·r0)). With r0 = 50 and sweepAngle 0, the alphas are 255, 170 and
		// 85.
		int colorFirst = Color.argb((int)(alpha * (1.0 - sweepAngle/(circleRadii[0] * 3.0))), red, green, blue);
		paint.setColor(colorFirst);
		canvas.drawCircle(centerX, centerY, circleRadii[0] * 1 + sweepAngle, paint);

		int colorSecond = Color.argb(Math.max(0, (int)(alpha * (1.0 - (sweepAngle + circleRadii[0] * 1)/(circleRadii[0] * 3.0)))), red, green, blue);
		paint.setColor(colorSecond);
		canvas.drawCircle(centerX, centerY, (int)(circleRadii[0] * 2 + sweepAngle), paint);

		int colorThird = Color.argb(Math.max(0, (int)(alpha * (1.0 - (sweepAngle + circleRadii[0] * 2)/(circleRadii[0] * 3.0)))), red, green, blue);
		paint.setColor(colorThird);
		canvas.drawCircle(centerX, centerY, (int)(circleRadii[0] * 3 + sweepAngle), paint);
	}

	private void drawSweep(Canvas canvas) {
		paint.setColor(Color.argb((int)(alpha * .3), red, green, blue));
		// Skips the innermost radius and draws the other three with stroke widths 2, 3 and 4.
		for (int i = 1; i < circleRadii.length; i++) {
			// Start from the second circle
			paint.setStrokeWidth(i + 1);
			canvas.drawCircle(centerX, centerY, circleRadii[i], paint);
		}
		paint.setStrokeWidth(2);
		// The arm sits at sweepAngle + 90°, the far edge of the 90° wedge drawn below. Canvas
		// angles grow clockwise.
		canvas.drawLine(
				centerX, centerY,
				(float) (centerX + circleRadii[circleRadii.length - 1] * Math.cos(Math.PI * (sweepAngle+90) / 180)),
				(float) (centerY + circleRadii[circleRadii.length - 1] * Math.sin(Math.PI * (sweepAngle+90) / 180)),
				paint);

		// The gradient is rebuilt each frame because the centre can move with alignView. Rotating
		// it by sweepAngle makes it turn with the wedge.
		SweepGradient sweepGradient = new SweepGradient(centerX, centerY, sweepColors, null);
		matrix.setRotate(sweepAngle, centerX, centerY);
		sweepGradient.setLocalMatrix(matrix);
		sweepPaint.setShader(sweepGradient);
		Path path = new Path();
		path.moveTo(centerX, centerY);
		path.lineTo(
				(float) (centerX + circleRadii[circleRadii.length - 1] * Math.cos(Math.PI * sweepAngle / 180)),
				(float) (centerY + circleRadii[circleRadii.length - 1] * Math.sin(Math.PI * sweepAngle / 180)));
		// A 90° arc of the outer circle from sweepAngle, closed back to the centre, forms the
		// filled wedge.
		path.arcTo(
				new RectF(
						centerX - circleRadii[circleRadii.length - 1],
						centerY - circleRadii[circleRadii.length - 1],
						centerX + circleRadii[circleRadii.length - 1],
						centerY + circleRadii[circleRadii.length - 1]
				),
				sweepAngle,
				90
		);
		path.lineTo(centerX, centerY);
		path.close();
		canvas.drawPath(path, sweepPaint);
	}

	public RadarScannerSurfaceView setSweepFull(boolean value) {
		sweepFull = value;
		return this;
	}
	
	public synchronized void startScan(){
		scanning = true;
		sweepAngle = 0.0f;
	}
	
	/**
	 * Frames stay blank because scanning is false. Once the thread runs advanceSweep, sweepAngle
	 * no longer holds the -1 marker.
	 */
	public synchronized void stopScan(){
		scanning = false;
		sweepAngle = -1.0f;
	}

	/**
	 * Synchronized with startScan and stopScan. The exact equality tests work because the value
	 * moves by whole steps from an integer. For example, 99 becomes 100 and wraps to 0 in full
	 * mode, and 359 becomes 360 and wraps to 0 otherwise.
	 */
	public synchronized void advanceSweep() {
		sweepAngle++;
		if ( sweepFull ) {
			if( sweepAngle == 100 ) sweepAngle = 0;
		} else {
			if( sweepAngle == 360 ) sweepAngle = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(backgroundColor);
		// -1 marks the not-drawing state. The background colour is still painted.
		if (sweepAngle != -1) {
			drawFrame(canvas);
		}
	}
	
	public void setAlignView(View view) {
		this.alignView = view;
		// Redraws at once so the figure recentres on the new view.
		this.postInvalidate();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is made for each surface, since a finished Thread cannot be restarted.
		scanThread = new ScanThread(this, holder);
		scanThread.running = true;
		scanThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		scanThread.running = false;
		// The interrupt wakes the thread from its sleep so it sees the stop promptly.
		scanThread.interrupt();
	}
}
