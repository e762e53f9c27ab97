/*
 * Shows the title of the BookActivity that opened it in a dialog with an empty window background,
 * and closes when either the caption text or its layout is pressed.
 */
package com.calvonor.juchebook;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class CaptionDisplay  extends Dialog implements View.OnTouchListener
{
	String strCaption ="";
	
	public CaptionDisplay(Context context)
	{
		super(context);
		// The context must be a BookActivity, or this cast throws ClassCastException.
		strCaption = ((BookActivity)context).mTitle;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caption);
		getWindow().setBackgroundDrawableResource(R.drawable.empty);
		TextView text = (TextView)findViewById(R.id.CaptionText);
		text.setText(strCaption);
		findViewById(R.id.CaptionText).setOnTouchListener(this);
		findViewById(R.id.CaptionLayout).setOnTouchListener(this);
	}

    @Override
    public boolean onTouch(View view, MotionEvent event) 
    {
    	final int action = event.getAction();    	

        switch (view.getId()) 
        {        	
	        case R.id.CaptionLayout:
	        case R.id.CaptionText:
	    		if(action == MotionEvent.ACTION_DOWN)
	        	{
	    			cancel();
	        	}
	        	break;
        }
        
        // Returns true for every event, so touches on either view are consumed even when they do
        // not close the dialog.
        return true;
	}
}
