/*
 * Shows how many days a certificate has left, or how many days ago it expired, and reveals a tip
 * line when that number is small. setTime turns the certificate's end date into whole days from
 * now. showTime then picks the label, the number and the tip's visibility from that count.
 */
package com.mivevio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevio.vo.PNXSelectCertItem;

import java.util.Date;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class TimerView extends RelativeLayout
{
	/** 证书有效期剩余天数 **/
	int time = 0;

	/** 证书有效期天数 **/
	TextView tv_time = null;

	/** 证书有效期提示语句 **/
	TextView tv_note = null;

	/** 证书有效期近效提示语句 **/
	TextView tv_tip = null;

	/**
	 * 	证书有效期显示 有构造方法
	 *	@param context 上下文
	 */
	public TimerView(Context context)
	{
		this(context, null);
	}

	/**
	 * 	证书有效期显示 有构造方法
	 *	@param context 上下文
	 *	@param attrs 属性集
	 */
	public TimerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * 	证书有效期显示 有构造方法
	 *	@param context 上下文
	 *	@param attrs 属性集
	 *	@param defStyle 样式模板
	 */
	public TimerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// In the layout editor the constructor stops here, so the three text views stay null.
		if (isInEditMode())
		{
			return;
		}

		/* 加载界面 */
		LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("plugin_uex_sxca_timer_view"), this, true);

		tv_time = (TextView) this.findViewById(EUExUtil.getResIdID("tv_time"));
		tv_note = (TextView) this.findViewById(EUExUtil.getResIdID("tv_note"));
		tv_tip = (TextView) this.findViewById(EUExUtil.getResIdID("tv_tip"));
		// The tip starts hidden and is shown only by showTime.
		tv_tip.setVisibility(View.INVISIBLE);

	}

	/**
	 * 	计算证书有效期时间
	 *	@param item 标准证书信息对象 
	 */
	public void setTime(PNXSelectCertItem item)
	{
		if (item == null)
		{
			time = 0;
		} else
		{
			// The division truncates toward zero: 45.5 days left gives 45, and 2.3 days past gives
			// -2. Anything within one day on either side gives 0, the same value a null item
			// gives.
			time = (int) ((item.getCertEntry().getNotAfter().getTime() - new Date().getTime()) / (24 * 60 * 60 * 1000));
		}

		showTime();
	}

	/**
	 * 	显示有效期信息
	 *	 
	 */
	private void showTime()
	{
		// Zero covers a null item and end dates less than a day away on either side. It shows 0
		// with the tip visible.
		if (time == 0)
		{
			tv_note.setText("证书有效期 ");
			tv_time.setText(time + "");
			tv_time.setTextColor(Color.parseColor("#FE6A08"));
			tv_tip.setVisibility(View.VISIBLE);
		} else if (time < 0)
		{
			tv_note.setText("证书已过期 ");
			// For expired certificates the label changes and the count is shown positive, so -2
			// displays 2.
			tv_time.setText(Math.abs(time) + "");
			tv_time.setTextColor(Color.parseColor("#FE6A08"));
			tv_tip.setVisibility(View.VISIBLE);
		} else if (time < 30)
		{
			tv_note.setText("证书有效期 ");
			// Remaining days are shown plus one, so 29 whole days left displays 30 with the tip
			// visible.
			tv_time.setText((time + 1) + "");
			tv_time.setTextColor(Color.parseColor("#FE6A08"));
			tv_tip.setVisibility(View.VISIBLE);
		} else
		{
			tv_note.setText("证书有效期 ");
			// Thirty or more whole days also display plus one, so 30 shows 31, and the tip is
			// hidden.
			tv_time.setText((time + 1) + "");
			tv_time.setTextColor(Color.parseColor("#FE6A08"));
			tv_tip.setVisibility(View.INVISIBLE);
		}
	}
}
