/*
 * Builds StateListDrawable backgrounds for three view states (pressed, focused, normal) from
 * drawables, color ints, or mixed objects. The Object overload converts each argument through
 * getObjecttoDrawable and returns null as soon as one conversion fails. The int and Object
 * overloads both end in the Drawable overload, which sets the state order. The stored Context is
 * used only to resolve "@", "%" and "$" path strings.
 */
package com.valteza.UITool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.h.y.tool.Aid_Diskoperation;
import com.h.y.tool.Aid_Imageprocessing;

public class StateListDrawableBackground extends View 
{
	private Context c;
	public StateListDrawableBackground(Context c) 
	{
		super(c);
		this.c = c;
	}
	/**
	 * 
	 * @param Pressed_down_state 按下状态
	 * @param Focused_state 获取焦点状态
	 * @param Normal_state 普通状态
	 * @return
	 */
	public StateListDrawable getStateListDrawable(Drawable Pressed_down_state, Drawable Focused_state, Drawable Normal_state)
	{
		// StateListDrawable uses the first entry whose state set matches, so order matters:
		// pressed wins over focused, and any enabled view that is not pressed or focused gets
		// Normal_state. The FOCUSED_STATE_SET entry is reached only by a disabled, focused view,
		// and EMPTY_STATE_SET catches every remaining case.
		StateListDrawable j = new StateListDrawable();
		j.addState(View.PRESSED_ENABLED_STATE_SET,Pressed_down_state);
		j.addState(View.ENABLED_FOCUSED_STATE_SET,Focused_state);
		j.addState(View.ENABLED_STATE_SET,Normal_state);
		j.addState(View.FOCUSED_STATE_SET,Focused_state);
		j.addState(View.EMPTY_STATE_SET,Normal_state);
		return j;	
	}
	/**
	 * 
	 * @param Pressed_down 按下状态颜色
	 * @param Focused 获取焦点状态颜色
	 * @param Normal 普通状态颜色
	 * @return
	 */
	public StateListDrawable getStateListDrawable(int Pressed_down, int Focused, int Normal)
	{
		return getStateListDrawable(new ColorDrawable(Pressed_down), new ColorDrawable(Focused), new ColorDrawable(Normal));	
	}
	/**
	 * 支持Integer颜色、Bitmap、GradientDrawable或字符串(#颜色、@assets路径、%或$文件路径)
	 * 任一状态无法转换时返回null
	 * @param Pressed_down 按下状态
	 * @param Focused 获取焦点状态
	 * @param Normal 普通状态
	 * @return
	 */
	public StateListDrawable getStateListDrawable(Object Pressed_down, Object Focused, Object Normal)
	{
		// Conversion runs in pressed, focused, normal order and stops at the first null, so later
		// arguments are not converted once one fails.
		Drawable 
		_dy = getObjecttoDrawable(Pressed_down);
		if(_dy==null)
			return null;
		Drawable 
		_tg= getObjecttoDrawable(Focused);
		if(_tg==null)
			return null;
		Drawable 
		_pt = getObjecttoDrawable(Normal);
		if(_pt==null)
			return null;
		return getStateListDrawable(_dy,_tg,_pt);
	}
	/**
	 * Returns null for null input, for any type not listed, and for strings without a known
	 * prefix.
	 */
	private Drawable getObjecttoDrawable(Object i)
	{
		if(i instanceof Integer)
			return new ColorDrawable(Integer.parseInt(String.valueOf(i)));
		if(i instanceof Bitmap)
			return new BitmapDrawable((Bitmap)i);
		if(i instanceof GradientDrawable)
			return (GradientDrawable)i;
		if(i instanceof String)
		{
			String i1 = i.toString();
			// Color.parseColor throws for an unknown color string, which gives null here.
			if(i1.startsWith("#"))
			{
				try
				{
					return new ColorDrawable(Color.parseColor(i.toString()));
				}
				catch(IllegalArgumentException e)
				{
					return null;
				}
			}
			if(i1.startsWith("@"))
				return new BitmapDrawable(Aid_Imageprocessing.getAssetsBitmap(c,Aid_Diskoperation.getPath(c,i1)));
			if(i1.startsWith("%") || i1.startsWith("$"))
				return new BitmapDrawable(Aid_Imageprocessing.getSdBitmapG(Aid_Diskoperation.getPath(c,i1)));
		}
		return null;	
	}

}
