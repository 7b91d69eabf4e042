/*
 * Shows a full-screen GLSurfaceView drawn by SquareMyRederer and turns touch gestures into changes
 * on the renderer's public fields. onTouch handles two-finger pinches itself and then passes every
 * event to a GestureDetector, whose onFling rotates the square. Each fling turns it 5 degrees, and
 * each pinch changes all three scale factors by 0.05.
 */
package com.evrino.hugo.look;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class TestActivity extends Activity implements View.OnTouchListener , GestureDetector.OnGestureListener{
	/**
	 * A swipe must move more than 50 pixels along an axis to count; a VELOCITY of 0 means any
	 * nonzero speed passes.
	 */
	private static final int DISTANCE = 50;
    private static final int VELOCITY = 0;
	private MyGLSurfaceView view;
	private AbstractMyRenderer render;

	private GestureDetector mGestureDetector;

	private double nLenStart = 0;
	private float tatio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new MyGLSurfaceView(this);  
        render = new SquareMyRederer();  
        mGestureDetector = new GestureDetector(this);
        view.setOnTouchListener(this);
        view.setRenderer(render); 
        setContentView(view); 
        view.setFocusable(true);
        // When onTouch returns false, a clickable view's own onTouchEvent takes the down event, so
        // later move and up events still arrive and flings can be detected.
        view.setClickable(true);
        view.setLongClickable(true); 
    }
    class MyGLSurfaceView extends GLSurfaceView{  
        public MyGLSurfaceView(Context context) {  
          super(context);  
        }
		public MyGLSurfaceView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
    }
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		Log.i("MotionEvent", "onShowPress");
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.i("MotionEvent", "onSingleTapUp");
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.i("MotionEvent", "onScroll" + (e1.getX()-e2.getX()));
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		Log.i("MotionEvent", " onLongPress");
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Swiping left adds 5 degrees to yrotate and swiping right subtracts 5, swiping up
		// subtracts 5 from xrotate and swiping down adds 5. Horizontal tests come first, so a
		// diagonal swipe past 50 pixels on both axes only turns around y.
		if(e1.getX()-e2.getX()>DISTANCE && Math.abs(velocityX)>VELOCITY){
			render.yrotate = render.yrotate + 5;
			Log.i("render", "" + render.yrotate);
		}
		else if(e2.getX()-e1.getX()>DISTANCE && Math.abs(velocityX)>VELOCITY){

            render.yrotate = render.yrotate - 5;
		}
		else if(e1.getY()-e2.getY() > DISTANCE && Math.abs(velocityY)>VELOCITY){
            render.xrotate = render.xrotate - 5;
		}
		else if(e2.getY()-e1.getY() > DISTANCE && Math.abs(velocityY)>VELOCITY){
            render.xrotate = render.xrotate + 5;
		}
		Log.i("MotionEvent", ""+  (e1.getX()-e2.getX()) );
		return false;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int nCnt = event.getPointerCount();

		System.out.println("nCnt:"+nCnt);
		//第二根手指按下时记录两指间距
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
	    {
	           // Stores the start distance only when this is the second finger; a third finger
	           // does not reset it.
	           if ( 2 == nCnt)
	           {

	                  int nXVal = Math.abs(((int)event.getX(0) - (int)event.getX(1)));

	                  int nYVal = Math.abs(((int)event.getY(0) - (int)event.getY(1)));

	                  // Coordinates are cut to int before subtracting; fingers at a distance of
	                  // 180 and 240 on the two axes give a start length of 300.
	                  nLenStart = Math.sqrt((double)nXVal*(double)nXVal + (double)nYVal*(double)nYVal);
	           }
	    }
	   	 //手指抬起时比较间距，决定放大或缩小
	   	 if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
	    {
	           // At ACTION_POINTER_UP the lifting finger is still counted, so a count of 2 means a
	           // two-finger pinch is ending.
	           if ( 2 == nCnt)
	           {
	                        double nLenDelt;

	                        int nXVal = Math.abs((int)event.getX(0) - (int)event.getX(1));

	                        int nYVal = Math.abs((int)event.getY(0) - (int)event.getY(1));

	                        nLenDelt = Math.sqrt((double)nXVal*(double)nXVal + (double)nYVal*(double)nYVal);

	                       // A spread from 300 to 400 pixels grows each scale from 1.0 to 1.05.
	                       // Any end distance not larger, including an equal one, shrinks by 0.05
	                       // instead.
	                       if(nLenDelt > nLenStart)
	                       {
	                    	   render.XScalef = render.XScalef + 0.05f;
	                    	   render.YScalef = render.YScalef + 0.05f;
	                    	   render.ZScalef = render.ZScalef + 0.05f;
	                    	   Toast.makeText(getApplicationContext(), "放大", Toast.LENGTH_LONG).show();
	                       }
	                       else{
	                    	   render.XScalef = render.XScalef - 0.05f;
	                    	   render.YScalef = render.YScalef - 0.05f;
	                    	   render.ZScalef = render.ZScalef - 0.05f;
	                    	   Toast.makeText(getApplicationContext(), "缩小", Toast.LENGTH_LONG).show();
	                       }
	           }
	    }

		return mGestureDetector.onTouchEvent(event);
	}
}
