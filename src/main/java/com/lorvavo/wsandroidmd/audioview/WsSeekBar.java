/*
 * SeekBar whose drag moves progress by horizontal finger motion, scaled finer as the finger leaves
 * the bar vertically. A down event records the bar's screen position, the finger x and the current
 * progress. Each move then adds to the fractional m_currentValue, so moves rely on a down having
 * run first.
 */
package com.lorvavo.wsandroidmd.audioview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;

public class WsSeekBar extends SeekBar
{
	boolean m_touchDown = false; 
	float m_x;
	float m_upHeight;
	float m_downHeight;
	float m_sliderWidth;
	float m_currentValue;
	
	public WsSeekBar(Context context)
	{
		super(context);
	}
	
	public WsSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public WsSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
	  super(context, attrs, defStyle);
	}
	
	/**
	 * m_upHeight is the space above the bar, less 10. m_downHeight is the space from the bar's top
	 * to the screen bottom. The width minus 60 px serves as the track length.
	 */
	private void getViewLocation()
	{
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		
		m_upHeight = loc[1];
		m_downHeight = WsAndroidMDApplication.mDeviceScreenHeight - m_upHeight;
		
		m_upHeight -= 10;
		
		m_sliderWidth = this.getWidth() - 60;
	}
	
	private void processActionDown(MotionEvent event)
	{
		getViewLocation();
		
		m_x = event.getX();
		m_currentValue = super.getProgress();
	}
	
	private void processActionMove(MotionEvent event)
	{
		float lastValue = m_currentValue;
		
		float curentX = event.getX();
		float currentY = event.getY();
		// With max 1000 and width 500, a 10 px move adds 20.
		float incremental = ((curentX - m_x) * 1 * this.getMax() / m_sliderWidth);

		float thumb = this.getHeight();
		
		// The further the finger moves away from the bar vertically, the finer the adjustment
		if ((currentY > -thumb) && (currentY < 2 * thumb))
		{
			m_currentValue += incremental;
		}
		else if (currentY <= -thumb)
		{
			// The factor is 1 at y = -thumb and falls toward 0 near the screen top.
			m_currentValue += ((float)(incremental * (m_upHeight + currentY) - 0.000001 * (thumb + currentY)))/(m_upHeight - thumb);
		}
		else
		{
			// The factor is 1 at y = 2*thumb and reaches 0 at y = m_downHeight.
			m_currentValue += ((float)(incremental * (currentY - m_downHeight) + 0.000001 * (thumb * 2 - currentY)))/(2 * thumb - m_downHeight);
		}
		
		if (m_currentValue < 0)
		{
			m_currentValue = 0;
		}
		
		if (m_currentValue > this.getMax())
		{
			m_currentValue = this.getMax();
		}
		
		// Resetting m_x makes the next move add only its own delta.
		m_x = curentX;
		
		// The float keeps fractions, so tiny scaled moves still accumulate.
		super.setProgress((int)m_currentValue);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			int eventAction = event.getAction();
			
			if (eventAction == MotionEvent.ACTION_DOWN)
			{
				m_touchDown = true;
				
				processActionDown(event);
				
				return super.onTouchEvent(event);
			}
			else if (eventAction == MotionEvent.ACTION_MOVE)
			{
				// Default handling runs first, and its jump to the finger is then overwritten.
				super.onTouchEvent(event);
				processActionMove(event);
				
				return true;
			}
			else if (eventAction == MotionEvent.ACTION_UP)
			{
				m_touchDown = false;
				
				super.onTouchEvent(event);
				// This reapplies the tracked value over the default up handling.
				super.setProgress((int)m_currentValue);
				
				return true;
			}
			
			m_touchDown = false;
			
			return super.onTouchEvent(event);
		}
		catch(Exception ex)
		{
			
		}
		
		return super.onTouchEvent(event);
	}
}
