/*
 * Shows a floating overlay window with a phone image, centred near the bottom of the screen after
 * its first layout, draggable by its chrome view and hidden by its cross view. A background thread
 * serves a local socket and reads one short text command per connection: "show", "hide" or
 * "rot:x:y". Each command is applied on the UI thread by posting to the overlay's view. The phone
 * image is redrawn rotated by an angle derived from x. onDestroy closes the server socket to end
 * the socket loop and removes the window; posted work checks mViewGroup for null, because the view
 * may be gone by the time the work runs.
 */
package com.mirino.accelerometerui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AccelerometerUIService extends Service implements OnTouchListener, OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, Runnable {

    private ViewGroup mViewGroup;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private int mViewWidth;
    private int mViewHeight;
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Set on ACTION_DOWN so a move is applied only after a press has recorded its start point.
     */
    boolean mDragStart = false;
    boolean mDragged = false;
    private int mDragStartX;
    private int mDragStartY;
    private int mDragViewX;
    private int mDragViewY;
    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN; the first five are ignored so small
     * jitter on a press does not move the window.
     */
    private int mNumDrag;
    private LocalServerSocket mLocalServer;
    private Thread socketThread;
    /**
     * Number of pixels the window may extend past each display edge while being dragged.
     */
    private final int mOffScreenMax = 20;
	private final String TAG = "AccelerometerUI";

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewGroup = (ViewGroup) li.inflate(R.layout.main, null, false);
        // Stays hidden until a "show" command arrives over the socket.
        mViewGroup.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A system alert overlay that is neither focusable nor touch modal, so touches outside it
        // pass to the windows beneath.
        mLayoutParams =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowManager.addView(mViewGroup, mLayoutParams);

        // The layout listener places the window once its measured size is known.
        mViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(this);

        View child = mViewGroup.findViewById(R.id.image_view_cross);
        child.setOnClickListener(this);
        child = mViewGroup.findViewById(R.id.chrome);
        child.setOnClickListener(this);
        child.setOnTouchListener(this);
		Log.d(TAG, "Service Started");
		// The socket loop in run() starts after the view exists, because each command posts to
		// mViewGroup.
		socketThread = new Thread(this);
		socketThread.start();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started and never bound.
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the server socket makes its accept fail, so the socket thread's loop ends.
        if (mLocalServer != null) {
            try {
                mLocalServer.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        if (mViewGroup != null) {
            // Nulling the field after removal tells runnables still queued on the view that the
            // window is gone.
            mWindowManager.removeView(mViewGroup);
            mViewGroup = null;
        }
        Log.d(TAG, "Servie destroyed");
    }

    /* (non-Javadoc)
     * @see android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
     */
    @Override
    public void onGlobalLayout() {
        // Early layout passes can report a zero size; the listener stays registered until a real
        // size arrives.
        if (mViewGroup.getWidth() == 0 || mViewGroup.getHeight() == 0) {
            return;
        }
        
        // Removing the listener makes the centring run once, so later layouts do not undo a drag.
        mViewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        final Display display = mWindowManager.getDefaultDisplay();
        mDisplayWidth = display.getWidth();
        mDisplayHeight = display.getHeight();

        mViewWidth = mViewGroup.getWidth();
        mViewHeight = mViewGroup.getHeight();
        WindowManager.LayoutParams param = (WindowManager.LayoutParams) mViewGroup.getLayoutParams();
        param.gravity = Gravity.TOP | Gravity.LEFT;
        // For example, a 1080x1920 display and a 400x300 view give x = 340 and y = 1920 - 300 - 15
        // = 1605.
        param.x = (mDisplayWidth - mViewWidth) / 2;
        param.y = mDisplayHeight - mViewHeight - 15;        
        mWindowManager.updateViewLayout(mViewGroup, param);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The cross only hides the overlay; a later "show" command makes it visible again.
        if (v.getId() == R.id.image_view_cross) {
            mViewGroup.setVisibility(View.INVISIBLE);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View view, MotionEvent ev) {
    	// Records the raw pointer position and the window origin, both used as the base for every
    	// later move.
    	if(ev.getAction() == MotionEvent.ACTION_DOWN) {
    	    mNumDrag = 0;
    	    mDragStart = true;
            mDragged = false;
            mDragStartX = (int)ev.getRawX();
            mDragStartY = (int)ev.getRawY();
            View vRoot = view.getRootView();
            WindowManager.LayoutParams l =
                (WindowManager.LayoutParams) vRoot.getLayoutParams();
            mDragViewX = l.x;
            mDragViewY = l.y;
            // With any other gravity, l.x and l.y are not screen coordinates, so the real
            // on-screen position is used instead.
            if(l.gravity != (Gravity.TOP | Gravity.LEFT)) {
            	int[] location = new int[2];
            	vRoot.getLocationOnScreen(location);
            	mDragViewX = location[0];
            	mDragViewY = location[1];            	
            }
        }

          if(ev.getAction() == MotionEvent.ACTION_MOVE) {           
        	mNumDrag++;
            if(mNumDrag > 5) { // No. of ACTION_MOVE events on between ACTION_DOWN & ACTION_UP 
            	if(mDragStart) {
	                mDragged = true;
	                int currX =(int) ev.getRawX();
	                int currY = (int) ev.getRawY();
	                int deltaX = currX - mDragStartX;
	                int deltaY = currY - mDragStartY;
	                View vRoot = view.getRootView();
	                WindowManager.LayoutParams l =
	                    (WindowManager.LayoutParams) vRoot.getLayoutParams();
	                
	                int width = vRoot.getWidth();
	        		int height = vRoot.getHeight();
	        		
	                // The new origin is the window's start position plus the pointer's offset from
	                // where the press began.
	                l.x = mDragViewX + deltaX;
	                l.y = mDragViewY + deltaY;
	        		
	        		//Ensure the window remains on screen
	        		if (l.x < -mOffScreenMax)
	        			l.x = -mOffScreenMax;
	        		
	        		// For example, with a display width of 1080, a width of 400 and l.x of 750,
	        		// the right edge 1150 exceeds 1100, so l.x becomes 700.
	        		if (l.x + width > mDisplayWidth + mOffScreenMax)
	        			l.x = (mDisplayWidth + mOffScreenMax) - width;

	        		if (l.y < -mOffScreenMax)
	        			l.y = -mOffScreenMax;

	        		if (l.y + height > mDisplayHeight + mOffScreenMax)
	        			l.y = (mDisplayHeight + mOffScreenMax) - height;
	        		
	                mWindowManager.updateViewLayout(vRoot, l);
	                // Consumes only applied moves; down, up and early moves return false so the
	                // view's own handling, including its click listener, still receives them.
	                return true;
            	}
            }
    	}    	 
        return false;
    }

	@Override
	public void run() {
		boolean bRead = true;		
		try {
			// If the socket cannot be created, bRead stays false and the loop never runs.
			mLocalServer = new LocalServerSocket("bst.sock.accelerometer");
		} catch (Exception e) {
			bRead = false;
			Log.e(TAG, e.toString());
		}
		LocalSocket localsock = null;
		while (bRead) {					
			try {				
			// accept blocks; once onDestroy closes the server it throws, and the catch below ends
			// the loop.
			localsock = mLocalServer.accept();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(localsock.getInputStream()));
			char buffer[] = new char[128];
			
			// A single read of up to 128 chars; a read of zero chars, end of stream, or all 128
			// chars leaves the command empty, so it matches nothing.
			int len = in.read(buffer);			
			String command = "";
			if(len>0 && len<128)
				command = new String(buffer, 0, len);
			else
				command = "";
			// Each connection carries one command and is closed before that command is acted on.
			localsock.close();
			if(command.equals("show")) {
				// View changes are posted because this background thread must not touch views
				// directly.
				mViewGroup.post(new Runnable() {
					
					@Override
					public void run() {
						// The service may have been destroyed since this was posted.
						if (mViewGroup == null)
							return;
						mViewGroup.setVisibility(View.VISIBLE);
					}
				});
			}
			else if(command.equals("hide")) {
				mViewGroup.post(new Runnable() {
										
					@Override
					public void run() {
						if (mViewGroup == null)
							return;
						mViewGroup.setVisibility(View.INVISIBLE);
					}
				});
			}
			else if(command.startsWith("rot:")) {
				// A well-formed "rot:4.9:0" splits into three parts; any other part count is
				// ignored.
				String[] parts = command.split(":");

				if (parts.length == 3) {
					float x = 0.0f;
					float y = 0.0f;

					try
					{
						// If parsing throws, any value not yet parsed stays 0.
						x = Float.parseFloat(parts[1]);
						y = Float.parseFloat(parts[2]);
					}
					catch(Exception e)
					{
						Log.e(TAG, e.toString());
					}
					// Maps x linearly to degrees: x = 4.9 gives theta = -45, and x = 9.8 gives
					// theta = -90.
					final float theta = -(90.f * x) / 9.8f;
					if(mViewGroup.getVisibility() == View.VISIBLE)
						mViewGroup.post(new Runnable() {
											
							@Override
							public void run() {
								if (mViewGroup == null)
									return;
								ImageView iv = mViewGroup.findViewById(R.id.imageview_phone);			
								// Decodes the original image each time, so rotations replace each
								// other rather than adding up.
								Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.phone);
								Matrix mtx = new Matrix();
								mtx.postRotate(theta);
								Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
								BitmapDrawable bmd = new BitmapDrawable(rotatedBMP);
								iv.setImageDrawable(bmd);
							}
						});
				}
			}
			} catch (Exception e) {
				// Any failure, including accept failing after the socket is closed, ends the loop.
				Log.e(TAG, e.toString());
				bRead = false;
			}
		}
		
		// Releases the last connection, if a read failed, and the server socket.
		try {
			if (localsock != null)
				localsock.close();
			if (mLocalServer != null)
				mLocalServer.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
}
