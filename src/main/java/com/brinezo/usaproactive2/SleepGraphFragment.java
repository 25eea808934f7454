/*
 * Renders sleep data into two shared 1200×1000 off-screen bitmaps, one for a bar view and one for
 * a line view, and sets them as view backgrounds. The fragment itself only inflates a flipper and
 * resets the static graph type and selected index. The bar and line fragments publish their views
 * in static fields, and updateGraph redraws whichever of them exist. drawBars reads the static
 * lists in Common. For the day view it plots 144 ten-minute activity codes, and for week and month
 * it lines up per-day deep and light sleep totals with calendar columns. curGraphType and
 * curSleepIndex must be set before drawing.
 */
package com.brinezo.usaproactive2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.brinezo.flipview.AnimationFactory;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class SleepGraphFragment extends Fragment 
{
	/**
	 * Shared by all fragments. resetCurSleepIndex uses it to pick which date list curSleepIndex
	 * counts into.
	 */
	public static int curGraphType;
	public static int curSleepIndex;
	
    public static final int LINE_GRAPH = 2;
	public static final int BAR_GRAPH = 1;
    public static final String DAY_DEEP_SLEEP_COLOR = "#520F3D";
    public static final String DAY_LIGHT_SLEEP_COLOR = "#BA71AB";
    public static final String WM_DEEP_SLEEP_COLOR = "#520F3D";
    public static final String WM_LIGHT_SLEEP_COLOR = "#BA71AB";
    public static final String DAY_AWAKE_COLOR = "#FFFFFF";
	public static final int DEEP_SLEEP = 1;
	public static final int LIGHT_SLEEP = 2;
	public static final int DAY = 1;
	public static final int WEEK = 2;
	public static final int MONTH = 3;
    public static View mView=null;
	private static final int GRAPH_WIDTH=1200;
	/**
	 * 1200/6 is 200, times 5 gives 1000, and the fixed coordinates below (legend at 900–1000, text
	 * at 970) assume this height.
	 */
	private static final int GRAPH_HEIGHT=GRAPH_WIDTH/6*5;
	/**
	 * The bitmaps and canvases are static, so each redraw overwrites the image that every attached
	 * view of that shape shows.
	 */
	static Bitmap lbm= Bitmap.createBitmap(GRAPH_WIDTH, GRAPH_HEIGHT, Bitmap.Config.ARGB_8888);;
	static Bitmap bbm=Bitmap.createBitmap(GRAPH_WIDTH, GRAPH_HEIGHT, Bitmap.Config.ARGB_8888);;
	static Canvas lcanvas = new Canvas(lbm);;
	static Canvas bcanvas = new Canvas(bbm);;
	/**
	 * Set to lcanvas or bcanvas at the start of each drawBars call.
	 */
	static Canvas canvas=null;
	static Paint dashPaint=new Paint();
	static Paint solidPaint=new Paint();
	static Paint paint=new Paint();
	static Paint ds_paint=new Paint();
	static Paint ls_paint=new Paint();
	static Paint tPaint=new Paint();
	static Paint bgPaint=new Paint();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) 
	{
        // Each new view returns the selection to the day graph and, if any days exist, to the most
        // recent day.
        curGraphType=SleepGraphFragment.DAY;
		if (Common.sleepDateStringByDay.size()>0){
			curSleepIndex = Common.sleepDateStringByDay.size()-1;
		}
		
		View view = inflater.inflate(R.layout.sleep_graph, container, false);
		mView = view;

		final ViewAnimator viewAnimatorSleepGraph=(ViewAnimator)view.findViewById(R.id.viewFlipperSleepGraph);

		viewAnimatorSleepGraph.setOnClickListener(new View.OnClickListener() {

			// The flip swaps between the two children of the animator. Those are presumably the
			// bar and line graphs, since both are drawn for the same type.
			@Override
			public void onClick(View view) {
				// Tapping the day graph never flips it. Week and month views flip
				// between bar and line.
				if(curGraphType != DAY) {
					AnimationFactory.flipTransition(viewAnimatorSleepGraph,	AnimationFactory.FlipDirection.LEFT_RIGHT);
				}
			}

		});

		viewAnimatorSleepGraph.setBackgroundResource(R.drawable.usapro_background2);

		return view;
	}

	/**
	 * Returns 0 for an index outside sleepListData or for a state other than DEEP_SLEEP or
	 * LIGHT_SLEEP, so callers can read past the list end without a check.
	 */
	public static float getSleepListData(int listIndex, int sleepState) {
		float retValue=0;
		if (listIndex < 0 || listIndex >=Common.sleepListData.size()){
			return retValue;
		}
		switch(sleepState){
		case DEEP_SLEEP:
			retValue = Common.sleepListData.get(listIndex).deepSleep;
			break;
		case LIGHT_SLEEP:
			retValue = Common.sleepListData.get(listIndex).lightSleep;
			break;
		default:
			break;
		}
		return retValue;
	}

	/**
	 * Redraws both shapes for the current type, skipping a shape whose fragment has not created
	 * its view yet.
	 */
	public static void updateGraph(){
		if(SleepBarGraphFragment.mView != null){
			drawBars(SleepBarGraphFragment.mView, curGraphType, BAR_GRAPH);
		}
		if(SleepLineGraphFragment.mView != null){
			drawBars(SleepLineGraphFragment.mView, curGraphType, LINE_GRAPH);
		}
	}

	public static void drawBars(View view, int type, int graphShape) {
		if(view == null){
			return;
		}
		if (graphShape==LINE_GRAPH)
			canvas=lcanvas;
		else
			canvas=bcanvas;
		// Clearing first means nothing from the previous type or period survives on the reused
		// bitmap.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		int index=0;
		// The no-data message depends only on microActivity, even for week and month graphs, and
		// the method returns before any data is read.
		if (Common.microActivity.size()<=0){
			paint.setColor(Color.TRANSPARENT);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPaint(paint);
			paint.setColor(Color.BLACK);
			// Text size 240, centred at (600, 500), the middle of the 1200×1000 bitmap.
			paint.setTextSize((int)(1000*0.24));
			paint.setTypeface(Common.fontl);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(Common.mActivity.getString(R.string.NO_GRAPH),600 , 500 , paint);
			if (graphShape==LINE_GRAPH)
				view.setBackground(new BitmapDrawable(view.getResources(),lbm));
			else
				view.setBackground(new BitmapDrawable(view.getResources(),bbm));
			return;
		}
		int count = 0;
		Date sDate = null;
		Date eDate = null;
		List<Integer> dateIndexes = null;
		// Day graphs have 144 columns, one per ten minutes (24·6). Week has 7 columns. Month
		// starts at 31 and is replaced below by the month's length.
		if (type==DAY){
			count=144;
		}else if (type!=MONTH){
			// week
			count=7;
			dateIndexes = Common.sleepDateIndexByWeek; 
			Date curDate = null;
			try {
				// A stored start index that is not positive is treated as 0. The date of that
				// entry anchors the week.
				curDate = Common.dateFormat.parse(Common.sleepListData.get((dateIndexes.get(curSleepIndex)> 0 ? dateIndexes.get(curSleepIndex): 0)).date);
			} catch (ParseException ex) {
				ex.printStackTrace();
				return;
			}
			int firstDay = DateUtil.getDayOfWeek(curDate);
			// Moves back to the day DateUtil numbers 1, e.g. getDayOfWeek 4 gives -3. A positive
			// result (getDayOfWeek 0) becomes -6, so sDate is never after curDate, and eDate is
			// six days later.
			int dayReverse = (1-firstDay);
			if(dayReverse > 0) {
				dayReverse = dayReverse -7;
			}
			sDate = DateUtil.addDays(curDate, dayReverse);
			eDate = DateUtil.addDays(sDate, 6);
		}else{
			// month
			count=31;
			dateIndexes = Common.sleepDateIndexByMonth; 
			Date curDate = null;
			try {
				curDate = Common.dateFormat.parse(Common.sleepListData.get((dateIndexes.get(curSleepIndex)> 0 ? dateIndexes.get(curSleepIndex): 0)).date);
			} catch (ParseException ex) {
				ex.printStackTrace();
				return;
			}
			int firstDay = DateUtil.getDay(curDate);
			// For example, getDay 15 gives -14, moving back to day 1 of that month, and eDate is
			// that day plus getTotalDays minus one.
			int dayReverse = (1-firstDay);
			sDate = DateUtil.addDays(curDate, dayReverse);
			eDate = DateUtil.addDays(sDate,DateUtil.getTotalDays(sDate)-1);
			try {
				// On a parse failure count keeps 31, although sDate and eDate were already
				// computed.
				count = DateUtil.getTotalDays(Common.dateFormat.parse(Common.sleepListData.get((dateIndexes.get(curSleepIndex)> 0 ? dateIndexes.get(curSleepIndex): 0)).date));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
		// The columns fill 1/1.2 of the width, so ovw = 0.1·colWidth·count is always 100. For a
		// week, colWidth ≈ 142.86 and the frame runs from 80 to 1120.
		float colWidth = GRAPH_WIDTH / (1.2f*count);
		// left margin of the plot area
		float ovw = 0.1f * colWidth * count;	
		int width = GRAPH_WIDTH;
		int ovh=75;

		bgPaint.setColor(Color.TRANSPARENT);
		bgPaint.setStyle(Paint.Style.FILL);
		canvas.drawPaint(bgPaint);	

		// Week and month graphs: a two-colour legend, then per-day deep and light sleep plotted
		// against the largest value.
		if (type!=DAY){
			// week and month graph
			ls_paint.setColor(Color.parseColor(DAY_LIGHT_SLEEP_COLOR));
			ds_paint.setColor(Color.parseColor(DAY_DEEP_SLEEP_COLOR));

			canvas.drawRect(0, 900, width/2, 1000, ls_paint);
			canvas.drawRect(width/2, 900, width, 1000, ds_paint);
			tPaint.setTypeface(Common.fontr);
			tPaint.setTextAlign(Paint.Align.CENTER);
			tPaint.setTextSize((int)(GRAPH_HEIGHT*0.06));
			tPaint.setColor(Color.WHITE);
			canvas.drawText(Common.mActivity.getString(R.string.LIGHT_SLEEP),width/4 , 970 , tPaint);
			canvas.drawText(Common.mActivity.getString(R.string.DEEP_SLEEP),width*3/4 , 970 , tPaint);

			float[] ds = new float[count];
			float[] ls = new float[count];
			float max=0;
			int matched=0;
			// matched advances only when an entry matches the column's day. A missing day leaves a
			// zero column without using up an entry. An entry that is out of the period or invalid
			// is not used up, so every remaining column checks it again.
			for (index = 0; index < count; index++) {
				// Reads the entry after those already matched in this period, starting from the
				// period's first list index.
				int listDataIndex= matched+((dateIndexes.get(curSleepIndex)> 0 ? dateIndexes.get(curSleepIndex): 0));
				// Columns past the list end, or whose entry is invalid or outside sDate..eDate,
				// stay 0 from array creation and leave max unchanged.
				if(listDataIndex<Common.sleepListData.size()) {
					String dString=Common.sleepListData.get(listDataIndex).date;
					if (DateUtil.isDateValid(dString)&&isWithinPeriod(sDate,eDate,dString)){
						int dayTaken = 0;
						int indexDay = 0;
						if (type==MONTH){
							// Takes the text from position 8 on as the day of month, so it relies
							// on the stored date placing the day there.
							dayTaken = Integer.parseInt(Common.sleepListData.get(listDataIndex).date.substring(8));
							indexDay = index+1;
						}else {
							try {
								dayTaken =DateUtil.getDayOfWeek(Common.dateFormat.parse(Common.sleepListData.get(listDataIndex).date));
							} catch (ParseException ex) {
								ex.printStackTrace();
							}
							// Week columns are numbered 1..7 and compared with getDayOfWeek of the
							// entry.
							indexDay = Common.mod((index+0),7)+1;
						}

						// Example: entries for days 1 and 3 of a month. Column 0 matches day 1 and
						// matched becomes 1. Column 1 (day 2) sees day 3 and gets zeros. Column 2
						// matches.
						if (dayTaken == indexDay){
							ds[index]=getSleepListData(listDataIndex,DEEP_SLEEP);
							ls[index]=getSleepListData(listDataIndex,LIGHT_SLEEP);
							matched = matched+1;
						}else{
							ds[index]=0;
							ls[index]=0;
						}
						if(ds[index]>max){
							max = ds[index];
						}
						if(ls[index]>max){
							max = ls[index];
						}
					}
				}

			}

			solidPaint.setColor(Color.parseColor("#E6E8D5"));
			solidPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0.8f*ovw, ovh, width-0.8f*ovw, ovh+750, solidPaint);;
			solidPaint.setColor(Color.WHITE);
			solidPaint.setStyle(Paint.Style.STROKE);
			solidPaint.setStrokeWidth(10f);
			canvas.drawRect(0.8f*ovw, ovh, width-0.8f*ovw, ovh+750, solidPaint);;
			dashPaint.setColor(Color.WHITE);
			dashPaint.setStyle(Paint.Style.STROKE);
			dashPaint.setStrokeWidth(5f);
			dashPaint.setPathEffect(new DashPathEffect(new float[]{5,10},0));
			// Dashed lines at 20/40/60/80% of the 750-pixel plot height, i.e. 150, 300, 450 and
			// 600 below ovh.
			canvas.drawLine(0.8f*ovw, ovh+(750*20/100),width-0.8f*ovw, ovh+(750*20/100), dashPaint);
			canvas.drawLine(0.8f*ovw, ovh+(750*40/100),width-0.8f*ovw, ovh+(750*40/100), dashPaint);
			canvas.drawLine(0.8f*ovw, ovh+(750*60/100),width-0.8f*ovw, ovh+(750*60/100), dashPaint);
			canvas.drawLine(0.8f*ovw, ovh+(750*80/100),width-0.8f*ovw, ovh+(750*80/100), dashPaint);
			paint.setTypeface(Common.fontr);
			paint.setTextAlign(Paint.Align.LEFT); 
			paint.setTextSize(36);
			String ml = String.format("%.2f", max)+" "+Common.mActivity.getString(R.string.SG_HOURS)+" ";
			// Labels divide max into fifths to sit beside those lines. max 8 gives 8.00 at the
			// top, then 6.40, 4.80, 3.20 and 1.60.
			float valueText = max*4/5f;
			String va = String.format("%.2f", valueText);
			valueText = max*3/5f;
			String vb = String.format("%.2f", valueText); 
			valueText = max*2/5f;
			String vc = String.format("%.2f", valueText); 
			valueText = max*1/5f;
			String vd = String.format("%.2f", valueText);

			if (graphShape==BAR_GRAPH)
				ml += "(Bar)";
			else
				ml += "(Line)";
			// x = 15, and y = 67.5 plus the line offset, just above each line.
			canvas.drawText(ml,0.15f*ovw,ovh*(0.9f),paint); 
			canvas.drawText(va,0.15f*ovw,ovh*(0.9f)+(750*20/100),paint);
			canvas.drawText(vb,0.15f*ovw,ovh*(0.9f)+(750*40/100),paint);
			canvas.drawText(vc,0.15f*ovw,ovh*(0.9f)+(750*60/100),paint);
			canvas.drawText(vd,0.15f*ovw,ovh*(0.9f)+(750*80/100),paint);

			paint.setTextAlign(Paint.Align.CENTER);

			for (index = 0; index < count; index++) {			         
				// Scales so the largest value spans the full 750 pixels. Truncation to int means
				// very small values can become 0.
				ds[index] = (int)((ds[index])*750/max);
				ls[index] = (int)((ls[index])*750/max);
				if (graphShape==BAR_GRAPH){
					// Light sleep fills the first third of a column and deep sleep the second
					// third. The last third is the gap between days.
					canvas.drawRect(ovw + (float)index*colWidth , ovh +(750-ls[index]), ovw + (float)index*colWidth +(colWidth/3), ovh+(750-ls[index])+ls[index], ls_paint); 
					canvas.drawRect(ovw+colWidth/3+ (float)index*colWidth , ovh +(750-ds[index]), ovw+colWidth/3+ (float)index*colWidth +(colWidth/3), ovh+(750-ds[index])+ds[index], ds_paint);
				}else{
					ls_paint.setStrokeWidth(5f);
					ds_paint.setStrokeWidth(5f);
					if (index!=0){
						// A segment is drawn only when both neighbouring values are non-zero. A
						// non-zero value next to a zero appears as a lone point, so missing days
						// break the line.
						if (!(ls[index-1] == 0 || ls[index]==0))
							canvas.drawLine(ovw + ((float)(index-1)*colWidth) +(colWidth/3), ovh +(750-ls[index-1]), ovw + ((float)index*colWidth) +(colWidth/3), ovh+(750-ls[index]), ls_paint);
						else if(ls[index]!=0)
							canvas.drawPoint(ovw+ ((float)index*colWidth)+(colWidth/3), ovh+(750-ls[index]), ls_paint);
						if (!(ds[index-1]==0 || ds[index]==0))
							canvas.drawLine(ovw + ((float)(index-1)*colWidth) +(colWidth/3), ovh +(750-ds[index-1]), ovw + ((float)index*colWidth) +(colWidth/3), ovh+(750-ds[index]), ds_paint);
						else if(ds[index]!=0)
							canvas.drawPoint(ovw+((float)index*colWidth)+(colWidth/3), ovh+(750-ds[index]), ds_paint);
					}else{
						if(ls[index]!=0)
							canvas.drawPoint(ovw+((float)index*colWidth)+(colWidth/3), ovh+(750-ls[index]), ls_paint);
						if(ds[index]!=0)
							canvas.drawPoint(ovw+((float)index*colWidth)+(colWidth/3), ovh+(750-ds[index]), ds_paint);		
					}

				}
				paint.setColor(Color.parseColor("#520F3D"));
				// Seven columns get weekday names from DateUtil.WeekDay. Other counts get day
				// numbers 1..count in smaller text.
				if (count==7){
					paint.setTextSize((int)(GRAPH_HEIGHT*0.06));
					canvas.drawText(DateUtil.WeekDay[Common.mod((index+0),7)], ovw + (float)index*colWidth+(colWidth/3), ovh+750*1.08f,paint);
				}else{
					paint.setTextSize(21);
					canvas.drawText(String.valueOf(index+1),ovw + (float)index*colWidth +(colWidth/3) , ovh+750*1.05f,paint);
				}
			}
		}else{
			// day graph
			paint.setColor(Color.argb(153, 133, 0, 236));
			// Day graph: each ten-minute code maps to one of three fixed heights, with colour
			// showing the state.
			short ss[]=new short[count];
			int colors[]=new int[count];

			solidPaint.setColor(Color.parseColor("#E6E8D5"));
			solidPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0.8f*ovw, ovh, width-0.8f*ovw, ovh+750, solidPaint);;
			solidPaint.setColor(Color.WHITE);
			solidPaint.setStyle(Paint.Style.STROKE);
			solidPaint.setStrokeWidth(10f);
			canvas.drawRect(0.8f*ovw, ovh, width-0.8f*ovw, ovh+750, solidPaint);;
			dashPaint.setColor(Color.GRAY);
			dashPaint.setStyle(Paint.Style.STROKE);
			dashPaint.setPathEffect(new DashPathEffect(new float[]{5,10},0));

			dashPaint.setStrokeWidth(5f);
			// Dashed lines at one and two thirds of 750 (about 250 and 500), the heights the deep
			// and light codes reach.
			canvas.drawLine(0.8f*ovw, ovh+750*0.666f,width-0.8f*ovw, ovh+750*0.666f, dashPaint);
			canvas.drawLine(0.8f*ovw, ovh+750*0.333f,width-0.8f*ovw, ovh+750*0.333f, dashPaint);


			paint.setTypeface(Common.fontl);
			paint.setTextAlign(Paint.Align.CENTER); 
			paint.setTextSize(36);
			paint.setColor(Color.parseColor(DAY_DEEP_SLEEP_COLOR));
			// State names sit left of the frame at y 200, 450 and 700, near the three levels.
			drawMultiLineText(Common.mActivity.getString(R.string.AWAKE),0.57f*ovw, 200, paint,canvas);
			drawMultiLineText(Common.mActivity.getString(R.string.SL_LIGHT_SLEEP),0.57f*ovw, 450, paint,canvas);
			drawMultiLineText(Common.mActivity.getString(R.string.SL_DEEP_SLEEP),0.57f*ovw, 700, paint,canvas);

			paint.setColor(Color.parseColor(DAY_AWAKE_COLOR));
			canvas.drawRect(0, 900, width/3, 1000, paint);
			paint.setColor(Color.parseColor(DAY_LIGHT_SLEEP_COLOR));
			canvas.drawRect(width/3, 900, width/3*2, 1000, paint);
			paint.setColor(Color.parseColor(DAY_DEEP_SLEEP_COLOR));
			canvas.drawRect(width/3*2, 900, width, 1000, paint);

			tPaint.setTypeface(Common.fontr);
			tPaint.setTextAlign(Paint.Align.CENTER);
			tPaint.setTextSize(48);
			tPaint.setColor(Color.parseColor(DAY_LIGHT_SLEEP_COLOR));
			canvas.drawText(Common.mActivity.getString(R.string.AWAKE),width/6 , 970 , tPaint);
			tPaint.setColor(Color.WHITE);
			canvas.drawText(Common.mActivity.getString(R.string.LIGHT_SLEEP),width/3+width/6 , 970 , tPaint);
			canvas.drawText(Common.mActivity.getString(R.string.DEEP_SLEEP),width/3*2+ width/6 , 970 , tPaint);
			//calculate data
			for (index = 0; index < count; index++) {			         

				// Only codes with bit 15 set are plotted. Codes without it, or whose low 15 bits
				// are 0xff or more, get height 0 and black.
				ss[index]=Common.microActivity.get(curSleepIndex).mData[index];
				if ((ss[index] & 0x8000) == 0x8000){
					Common.printToast("i:barHeight[i]="+Integer.toHexString(index)+":"+Integer.toHexString(ss[index]));
					if((ss[index] & 0x7fff) >= 0xff ){
						ss[index] = 0;
						colors[index]=Color.BLACK;
					}else if((ss[index] & 0x00ff) < 0x10){
						ss[index] = 100;
						colors[index]=Color.parseColor(DAY_DEEP_SLEEP_COLOR);
					}else if((ss[index] & 0x00ff) < 0x20){
						ss[index] = 200;
						colors[index]=Color.parseColor(DAY_LIGHT_SLEEP_COLOR);
					}else{
						ss[index] = 300;
						colors[index]=Color.parseColor(DAY_AWAKE_COLOR);
					}
				}else{

					ss[index] = 0;
					colors[index]=Color.BLACK;
				}

			}

			for (index = 0; index < count; index++) {	

				// Maps 100/200/300 to 250/500/750 pixels, e.g. 200·750/300 = 500.
				ss[index] = (short)((ss[index])*750/300f);
				paint.setColor(colors[index]);
				paint.setStrokeWidth(3f);
				canvas.drawLine(ovw + ((float)index*colWidth) , ovh +(750-ss[index]), ovw + ((float)index*colWidth) , ovh+(750-ss[index])+ss[index], paint);

				int minute;
				int hour;

				paint.setColor(Color.parseColor(DAY_DEEP_SLEEP_COLOR));
				// Labels every 12 columns, i.e. every two hours: index 12 gives hour 2, minute 0,
				// shown as 02:00.
				if((index%12)==0){
					hour=index/6;
					minute=index%6*10;
					paint.setTextSize(24);
					canvas.drawText(String.format("%02d:%02d",hour,minute),ovw + ((float)index*colWidth) +(colWidth/3) , ovh+750*1.05f,paint);
				}
			}
		}

		// Wraps the redrawn bitmap in a fresh drawable and sets it as the background of the given
		// view.
		if (graphShape==LINE_GRAPH)
			view.setBackground(new BitmapDrawable(view.getResources(),lbm));
		else
			view.setBackground(new BitmapDrawable(view.getResources(),bbm));
	}
	/**
	 * Draws each "\n"-separated line at y plus i times (text height + 20%). For stroked styles the
	 * height also includes the stroke width.
	 */
	static void drawMultiLineText(String str, float x, float y, Paint paint,Canvas canvas)   
	{   
		String[] lines = str.split("\n");   

		float txtHeight = - paint.ascent() + paint.descent();   
		if(paint.getStyle().equals(Paint.Style.FILL_AND_STROKE)||paint.getStyle().equals(Paint.Style.STROKE))
			txtHeight = txtHeight + paint.getStrokeWidth();
		float lineSpace = txtHeight * 0.2f;

		for (int i=0 ; i<lines.length; ++i)   
		{   
			canvas.drawText(lines[i], x, y + (txtHeight + lineSpace) * i , paint);   
		}   
	}   


	/**
	 * Points curSleepIndex at the last entry of the list for the current type, or 0 when that list
	 * is empty. Other type values leave it unchanged.
	 */
	public static void resetCurSleepIndex(){
		switch (curGraphType){
		case SleepGraphFragment.DAY:
			if (Common.sleepDateStringByDay.size()>0)
				curSleepIndex = Common.sleepDateStringByDay.size()-1;
			else 
				curSleepIndex = 0;
			break;
		case SleepGraphFragment.WEEK:
			if (Common.sleepDateStringByWeek.size()>0)
				curSleepIndex = Common.sleepDateStringByWeek.size()-1;
			else 
				curSleepIndex = 0;
			break;
		case SleepGraphFragment.MONTH:
			if (Common.sleepDateStringByMonth.size()>0)
				curSleepIndex = Common.sleepDateStringByMonth.size()-1;
			else 
				curSleepIndex = 0;
			break;
		}
	}
	/**
	 * True when the parsed date is between the bounds, including both ends. A date that fails to
	 * parse gives false.
	 */
	static boolean isWithinPeriod(Date startDate, Date endDate, String date){
		Date thisDate=null;
		try {
			thisDate = Common.dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		} 
		return (endDate.after(thisDate)&&startDate.before(thisDate))||startDate.equals(thisDate) || endDate.equals(thisDate);
	}  
	
}
