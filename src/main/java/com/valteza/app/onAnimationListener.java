/*
 * Turns animation lifecycle events into YuGoX calls on an Aid_YuCodeX or Aid_YuCode object,
 * passing a string picked from the sources array by event: index 0 on end, 1 on repeat, 2 on start
 * and 3 on cancel for Animator. An event whose index is past the array's end is skipped. The end
 * event reads index 0 unchecked, so the array needs at least one element. Four constructors cover
 * both target types for both the view Animation and the nineoldandroids Animator. Each constructor
 * sets one target and registers its listener.
 */
package com.valteza.app;

import android.view.animation.Animation;

import com.h.y.tool.Aid_YuCode;
import com.h.y.tool.Aid_YuCodeX;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

public class onAnimationListener
{
	private Object[] sources;
	/**
	 * Holds the array length once a constructor runs; a null array fails at that read.
	 */
	private int sourceCount = -1;
	private Aid_YuCodeX yuCodeX = null;
	private Aid_YuCode yuCode = null;
	
	public onAnimationListener(Aid_YuCodeX obj,Animation ani,Object[] ys)
	{
		this.yuCodeX = obj;
		this.sources = ys;
		sourceCount = this.sources.length;
		// setAnimationListener replaces any listener already on the Animation, while the Animator
		// constructors add one alongside existing listeners.
		ani.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				yuCodeX.YuGoX(sources[0].toString());
			}
			@Override
			public void onAnimationRepeat(Animation arg0)
			{
				if(sourceCount>1)
				{
					yuCodeX.YuGoX(sources[1].toString());
				}
			}
			@Override
			public void onAnimationStart(Animation arg0)
			{
				if(sourceCount>2)
				{
					yuCodeX.YuGoX(sources[2].toString());
				}
			}
		});
	}
	
	public onAnimationListener(Aid_YuCodeX obj,Animator ani,Object[] ys)
	{
		this.yuCodeX = obj;
		this.sources = ys;
		sourceCount = this.sources.length;
		// With one element only the end event has work, so the adapter's empty callbacks cover the
		// rest.
		if(sourceCount==1)
		{
			ani.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
				    yuCodeX.YuGoX(sources[0].toString());
				}
			});
		}
		else
		{
			ani.addListener(new Animator.AnimatorListener()
			{
			@Override
			public void onAnimationCancel(Animator arg0)
			{
			    // Index 3 exists only with four or more elements. With {"a","b"}, end runs "a",
			    // repeat runs "b", and start and cancel do nothing. A cancelled Animator also
			    // fires end afterwards, so sources[3] is followed by sources[0].
			    if(sourceCount>3)
			    {
				    yuCodeX.YuGoX(sources[3].toString());
			    }
			}
			@Override
			public void onAnimationEnd(Animator arg0)
			{
			    yuCodeX.YuGoX(sources[0].toString());
			}
			@Override
			public void onAnimationRepeat(Animator arg0)
			{
			    if(sourceCount>1)
			    {
				    yuCodeX.YuGoX(sources[1].toString());
			    }
			}
			@Override
			public void onAnimationStart(Animator arg0)
			{
			    if(sourceCount>2)
			    {
				    yuCodeX.YuGoX(sources[2].toString());
			    }
			}
			});
		}
	}
	
	/**
	 * Mirrors the first constructor but targets an Aid_YuCode.
	 */
	public onAnimationListener(Aid_YuCode obj,Animation ani,Object[] ys)
	{
		this.yuCode = obj;
		this.sources = ys;
		sourceCount = this.sources.length;
		ani.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				yuCode.YuGoX(sources[0].toString());
			}
			@Override
			public void onAnimationRepeat(Animation arg0)
			{
				if(sourceCount>1)
				{
					yuCode.YuGoX(sources[1].toString());
				}
			}
			@Override
			public void onAnimationStart(Animation arg0)
			{
				if(sourceCount>2)
				{
					yuCode.YuGoX(sources[2].toString());
				}
			}
		});
	}
	
	/**
	 * Mirrors the Aid_YuCodeX Animator constructor, with the same single-element shortcut and
	 * index rules.
	 */
	public onAnimationListener(Aid_YuCode obj,Animator ani,Object[] ys)
	{
		this.yuCode = obj;
		this.sources = ys;
		sourceCount = this.sources.length;
		if(sourceCount==1)
		{
			ani.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
				    yuCode.YuGoX(sources[0].toString());
				}
			});
		}
		else
		{
			ani.addListener(new Animator.AnimatorListener()
			{
			@Override
			public void onAnimationCancel(Animator arg0)
			{
			    if(sourceCount>3)
			    {
     			    yuCode.YuGoX(sources[3].toString());
			    }
			}
			@Override
			public void onAnimationEnd(Animator arg0)
			{
			    yuCode.YuGoX(sources[0].toString());
			}
			@Override
			public void onAnimationRepeat(Animator arg0)
			{
			    if(sourceCount>1)
			    {
				    yuCode.YuGoX(sources[1].toString());
			    }
			}
			@Override
			public void onAnimationStart(Animator arg0)
			{
			    if(sourceCount>2)
			    {
				    yuCode.YuGoX(sources[2].toString());
			    }
			}
			});
		}
	}
}
