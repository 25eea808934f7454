/*
 * Renders a weight history as a line chart into one static 1600x1200 bitmap and shows it as the
 * background of the chart LinearLayout, beside text views for the window's highest and right-edge
 * weights. The visible window is an inclusive range of indices into Common.weight, and the
 * vertical axis is a symmetric integer range of offsets from the window's first weight. Both live
 * in static fields shared by the touch handler, the pinch listener, drawGraph and resetGraph.
 * Drags and pinches only record pan and scale values; each drawGraph call turns them into at most
 * one step of window change and one of axis change, then resets them. resetGraph marks the window
 * unsized so the next draw picks the newest seven entries and fits the axis afresh.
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
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WeightChartFragment extends Fragment {

    public View mView;
    /**
     * Set true by a touch-down inside the plot rectangle, and false by a touch-down outside it, by
     * lifting or by a cancelled gesture.
     */
    public static boolean isWithinGraph = false;
    /**
     * Inclusive window bounds into Common.weight; both being -1 is the "unsized" marker that makes
     * drawGraph choose a fresh window and axis.
     */
    static int leftDataIndex = -1;
    static int rightDataIndex = -1;
    ScaleGestureDetector scaleDetector;
    /**
     * Touch coordinates are scaled into this bitmap space, so the plot-rectangle tests and the
     * 20-pixel pan threshold hold for any view size.
     */
    final static int GRAPH_HEIGHT = 1200;
    final static int GRAPH_WIDTH = 1600;
    /**
     * One shared bitmap: every drawGraph clears and repaints it, then wraps it in a new
     * BitmapDrawable.
     */
    static Bitmap bm = Bitmap.createBitmap(GRAPH_WIDTH, GRAPH_HEIGHT, Bitmap.Config.ARGB_8888);
    static Canvas canvas = new Canvas(bm);
    static Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint redWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint fillPaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Plot rectangle in bitmap pixels; the margins hold axis labels at x=120, date labels at
     * endY+102 and the title at y=90.
     */
    final static int startX = 240;
    final static int endX = 1440;
    final static int startY = 180;
    final static int endY = 1020;
    static float largest = 0.0f;
    static float largestIndex;
    /**
     * Start values for the scans in findExtremeWeight, which resets them the same way before each
     * scan.
     */
    static float smallest = 9999.0f;
    static float smallestIndex;
    static float firstData ;
    /**
     * Integer axis bounds as offsets from firstData; drawGraph keeps topData equal to -bottomData.
     */
    static int topData, bottomData;
    /**
     * Per-event drag deltas; a step of over 20 bitmap pixels in one move event shifts the window.
     */
    static float hPan, vPan;
    static int currentMode;
    static float startDragX, startDragY;
    static float currentDragX, currentDragY;
    static final int NONE = 0;
    static final int DRAG = 1;
    public static LinearLayout graphLL;
    static TextView currentTitleTV,currentValueTV,highestValueTV;
    TextView highestTitleTV,currentUnitTV,highestUnitTV;
    static ImageView currentDirectionIV;
    /**
     * 1 means no zoom; ScaleListener sets these and drawGraph consumes them and puts them back to
     * 1.
     */
    static float vScale = 1.0f;
    static float hScale = 1.0f;
    public WeightChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.weight_chart, container, false);
        // Order matters: the view fields must be found before setTextViewStyle and drawGraph use
        // them.
        getAllViews();
        setTextViewStyle();
        drawGraph(graphLL);
        scaleDetector = new ScaleGestureDetector(Common.mActivity, new ScaleListener());
        graphLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The pinch detector sees each event first, so its redraw can apply a zoom before
                // panning handles the same event; returning true keeps the rest of the gesture
                // coming here.
                scaleDetector.onTouchEvent(event);
                processPanningEvent(v,event);
                return  true;
            }
        });
        return mView;
    }
    /**
     * Maps the touch into bitmap coordinates and tracks a one-finger drag; a drag only starts
     * inside the plot rectangle and a second finger ends it. Example: a touch at x=400 in an
     * 800-pixel-wide view becomes x=800.
     */
    void processPanningEvent(View v, MotionEvent event){
        float x,y;
        x = event.getX() / v.getWidth() * GRAPH_WIDTH;
        y = event.getY() / v.getHeight() * GRAPH_HEIGHT;
        // Masked: a second finger's ACTION_POINTER_DOWN carries its pointer index in the action.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if(x>startX && x<endX && y>startY && y<endY) {
                    startDragX = x;
                    currentDragX=x;
                    startDragY = y;
                    currentDragY=y;
                    // Set the mode to dragging
                    currentMode = DRAG;
                    isWithinGraph=true;
                }
                else isWithinGraph=false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                currentMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentMode == DRAG) {
                    // The start moves up to the previous position, so hPan is the movement since
                    // the last event, not since touch-down.
                    startDragX=currentDragX;
                    startDragY=currentDragY;
                    currentDragX = x;
                    currentDragY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentMode = NONE;
                isWithinGraph=false;
                break;
        }
        // Also runs on the touch-down itself, where the delta is 0 and the redraw only repaints.
        if(currentMode==DRAG) {
            hPan = currentDragX - startDragX;
            vPan = currentDragY - startDragY;
            drawGraph(graphLL);
        }
    }
    void getAllViews(){
        graphLL=(LinearLayout)mView.findViewById(R.id.weight_chart_graph_linearlayout);
        currentTitleTV=(TextView)mView.findViewById(R.id.weight_chart_current_title_textview) ;
        currentValueTV=(TextView)mView.findViewById(R.id.weight_chart_current_value_textview) ;
        currentUnitTV=(TextView)mView.findViewById(R.id.weight_chart_current_unit_textview) ;
        highestTitleTV=(TextView)mView.findViewById(R.id.weight_chart_highest_title_textview) ;
        highestValueTV=(TextView)mView.findViewById(R.id.weight_chart_highest_value_textview) ;
        highestUnitTV=(TextView)mView.findViewById(R.id.weight_chart_highest_unit_textview) ;
        currentDirectionIV=(ImageView) mView.findViewById(R.id.weight_chart_current_direction_imageview);
    }
    void setTextViewStyle(){
        // The float setTextSize overload takes scaled pixels.
        highestUnitTV.setText(Common.mActivity.getString(R.string.WT_KG2 ));
        currentUnitTV.setText(Common.mActivity.getString(R.string.WT_KG2 ));
        highestTitleTV.setText(Common.mActivity.getString(R.string.WT_HIGHEST ));
        currentTitleTV.setText(Common.mActivity.getString(R.string.WT_CURRENT ));
        highestValueTV.setTypeface(Common.fontr);
        highestTitleTV.setTypeface(Common.fontr);
        highestUnitTV.setTypeface(Common.fontr);
        currentValueTV.setTypeface(Common.fontr);
        currentTitleTV.setTypeface(Common.fontr);
        currentUnitTV.setTypeface(Common.fontr);
        highestValueTV.setTextSize(22);
        currentValueTV.setTextSize(22);
        highestTitleTV.setTextSize(15);
        currentTitleTV.setTextSize(15);
        highestUnitTV.setTextSize(15);
        currentUnitTV.setTextSize(15);
    }
    /**
     * Clears and repaints the shared bitmap: background, window and axis update, axis labels, the
     * weight line with dots and date labels, and a title. It accepts a null layout, in which case
     * it only paints the bitmap.
     */
    static void drawGraph(LinearLayout ll) {
        float unit, x1, y1, x2, y2;
        int dataCount, visibleCount;
        // Stored dates are parsed as yyyy-MM-dd and shown as day/month without leading zeros.
        SimpleDateFormat labelFormat = new SimpleDateFormat("d/M", Locale.US);
        SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // CLEAR mode wipes the previous frame's pixels, which a transparent colour drawn normally
        // would not do.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        fillPaint.setStyle(Paint.Style. FILL);
        linePaint.setColor(Color.parseColor("#520F3D"));
        linePaint.setStyle(Paint.Style. STROKE);
        linePaint.setStrokeWidth(10);
        dashPaint.setColor(Color.parseColor("#520F3D"));
        dashPaint.setStyle(Paint.Style. STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
        dashPaint.setStrokeWidth(5);
        wordPaint.setColor(Color.parseColor("#520F3D"));
        // Reset on each call because the title step at the end leaves wordPaint at size 96 with
        // fontr.
        wordPaint.setTextSize(64);
        wordPaint.setTypeface(Common.fontl);
        wordPaint.setTextAlign(Paint.Align.CENTER);
        redWordPaint.setColor(Color.parseColor("#520F3D"));
        redWordPaint.setTextSize(64);
        redWordPaint.setTypeface(Common.fontl);
        redWordPaint.setTextAlign(Paint.Align.CENTER);
        // chart background: upper and lower halves
        fillPaint.setColor(Color.parseColor("#CAD08E"));
        // The two halves split at y=600, which is also where the zero line falls on a symmetric
        // axis.
        canvas.drawRect(startX, startY, endX, (startY + endY) / 2 , fillPaint);
        fillPaint.setColor(Color.parseColor("#EBF3A6"));
        canvas.drawRect(startX,  (startY + endY) / 2, endX, endY , fillPaint);

        // With no data, only the background is shown and no window or text view is touched.
        if (Common.weight.size() == 0) {
            if(ll!=null)ll.setBackground(new BitmapDrawable(ll.getResources(), bm));
            return;
        }

        //setDataIndex
        boolean unsized = leftDataIndex==-1 && rightDataIndex==-1;
        if(unsized) {
            // Example: with 10 entries the window is indices 3 to 9; with 4 entries it is 0 to 3.
            if (Common.weight.size() >= 7) {
                rightDataIndex=Common.weight.size()-1;
                leftDataIndex=rightDataIndex-6;
            } else{
                rightDataIndex=Common.weight.size()-1;
                leftDataIndex=0;
            }
        }
        dataCount = Common.weight.size();
        // The axis is sized with the window, after resetGraph (both are reset together); topData
        // and bottomData both 0 is then a flat axis. The axis is in offsets from firstData, the
        // weight at the left edge of the window, and is kept symmetric.
        // Example: first 70, largest 72.3, smallest 68.5 gives 3 and -2, widened to +3 and -3.
        if(unsized) {
            findExtremeWeight();
            setHighestValueTV();
            setCurrentValueTV();
            firstData = Common.weight.get(leftDataIndex).weight;
            topData = (int) Math.ceil(largest - firstData);
            bottomData = (int) Math.floor(smallest - firstData);
            if(topData>-bottomData){
                bottomData=-topData;
            }else if(topData<-bottomData){
                topData=-bottomData;
            }
        }else{
            // Only one horizontal action runs per call, in the order zoom in, zoom out, pan; each
            // resets its own trigger value.
            if(hScale>1.05){
                if(rightDataIndex - leftDataIndex+1<=dataCount) {
                    // Narrows by one at each end but stops at seven entries. Example: 9 entries
                    // become 7 (right to 8, then left up); 8 entries become 7 (right only); 7
                    // stay.
                    if (rightDataIndex - 1 > leftDataIndex+5)
                        rightDataIndex--;
                    if (rightDataIndex > leftDataIndex+1+5)
                        leftDataIndex++;
                }
                hScale=1;
            }else if(hScale<0.95){
                // Widening grows each side only where there is data beyond it, so at either end of
                // the list the window grows by one.
                if (leftDataIndex-1>=0) leftDataIndex--;
                if (rightDataIndex+1<=dataCount-1) rightDataIndex++;
                hScale=1;
            }else if(hPan>20 ){
                // A rightward drag shows lower indices, keeping the window width; at index 0 it
                // does nothing.
                if (leftDataIndex-1>=0) {
                    leftDataIndex--;
                    rightDataIndex--;
                }
                hPan=0;
            }else if(hPan<-20 ){
                if (rightDataIndex+1<=dataCount-1) {
                    leftDataIndex++;
                    rightDataIndex++;
                }
                hPan=0;
            }
            findExtremeWeight();
            setHighestValueTV();
            setCurrentValueTV();
            firstData = Common.weight.get(leftDataIndex).weight;
            // After a pan or zoom the axis only grows to fit the data, never shrinks. Example:
            // bounds +3/-3 and largest-firstData 4.2 give top 5, then bottom -5.
            if(topData<(int) Math.ceil(largest - firstData)){
                topData = (int) Math.ceil(largest - firstData);
            }
            if(bottomData>(int) Math.floor(smallest - firstData)){
                bottomData = (int) Math.floor(smallest - firstData);
            }
            if(topData>-bottomData){
                bottomData=-topData;
            }
            else if(topData<-bottomData){
                topData=-bottomData;
            }
            if(vScale<0.95f){
                // Pinching in widens the axis by one at each end up to a ±200 limit.
                if (topData<200 && bottomData>-200) {
                    topData++;
                    bottomData--;
                }
                vScale=1;
            }else if(vScale>1.05f){
                // Narrowing keeps at least one unit of margin above and below the data. Example:
                // largest-firstData 2.5 with top 4: 3.5 < 4, so top becomes 3.
                if ((largest-firstData+1)<topData && (smallest-firstData-1)>bottomData ) {
                    topData--;
                    bottomData++;
                }
                vScale=1;
            }
            Common.printToast("XXXDDDXXXH="+hScale+":"+hPan);
        }
        Common.printToast("topData_bottomData=" + topData + ";" + bottomData+ ";" + firstData+ ";" + smallest+ ";" +largest+";");
        // visibleCount counts window entries; unit, computed below, divides the width by the
        // number of gaps between them.
        visibleCount=rightDataIndex-leftDataIndex+1;
        float gap=0;
        // Pixels per axis unit; left at 0 for a flat axis. Example: bounds +3/-3 give 840/6 = 140.
        if(topData!=bottomData) gap=(endY-startY)/(float)(topData-bottomData);

        if(topData!=0) {
            for (int i = 0; i <= topData - bottomData; i++) {
                y1 = i * gap + startY;
                if (topData - i == 0) {
                    canvas.drawText("0", startX / 2, y1, wordPaint);
                } else {
                    // Besides "0", only values that are multiples of ceil(topData/3) get a label.
                    // Example: top 6 labels +6, +4, +2, 0, -2, -4, -6.
                    if (Math.abs(topData - i) % Math.ceil(topData / (float) 3) == 0) {
                        canvas.drawText(String.format("%+d", topData - i), startX / 2, y1, wordPaint);
                    }
                }
            }
        }else{
            canvas.drawText("0", startX / 2, (startY + endY) / 2, wordPaint);
        }
        unit=(endX-startX)/(float)(rightDataIndex-leftDataIndex);

        Common.printToast("XXXDDDXXX"+leftDataIndex+":"+rightDataIndex+":"+topData+":"+bottomData);
        linePaint.setColor(Color.parseColor("#65384C"));
        fillPaint.setColor(Color.parseColor("#65384C"));
        // Each pass draws the segment from entry i-1 to entry i; pointNumber counts segments from
        // 1, so x steps by unit across the window.
        if(leftDataIndex!=rightDataIndex) {
            int pointNumber=1;
            for (int i = leftDataIndex+1; i <= rightDataIndex; i++) {
                x1 = (pointNumber - 1) * unit + startX;
                x2 = pointNumber * unit + startX;
                // Maps a weight to a y value: its offset above bottomData, scaled into the plot
                // height. A flat axis puts every point at the midline. Example: firstData 70,
                // bounds ±3, weight 72: (2+3)*840/6 = 700, so y=320.
                y1 = topData==bottomData?600: endY-(Common.weight.get(i - 1).weight - firstData-bottomData)*(endY-startY)/(float)(topData-bottomData);
                y2 = topData==bottomData?600: endY-(Common.weight.get(i).weight - firstData-bottomData)*(endY-startY)/(float)(topData-bottomData);
                canvas.drawLine(x1, y1, x2, y2, linePaint);
                // 1st weight vertical dotted line
                if(i == leftDataIndex+1) {
                    canvas.drawLine(x1, y1, x1, endY, dashPaint);
                    canvas.drawCircle(x1,y1,10,fillPaint);
                    try {
                        // redWordPaint marks the first entry of the whole list; it is set to the
                        // same colour, size and font as wordPaint.
                        if((i-1)==0)
                            canvas.drawText(labelFormat.format(storedFormat.parse(Common.weight.get(i-1).date)), x1, endY + 102, redWordPaint);
                        else
                            canvas.drawText(labelFormat.format(storedFormat.parse(Common.weight.get(i-1).date)), x1, endY + 102, wordPaint);
                    } catch (ParseException ee){
                        ee.printStackTrace();
                    }

                }
                // Every ceil(visibleCount/4)-th segment end gets a drop line and date. Example: 7
                // entries give step 2, so with the first point, points 1, 3, 5 and 7 are labelled.
                if(pointNumber%Math.ceil(visibleCount/(float)4)==0){
                    canvas.drawLine(x2, y2, x2, endY, dashPaint);
                }
                canvas.drawCircle(x2,y2,10,fillPaint);
                if(pointNumber%Math.ceil(visibleCount/(float)4)==0) {
                    try {
                        // redWordPaint marks the newest entry of the whole list.
                        if(i==dataCount-1)
                            canvas.drawText(labelFormat.format(storedFormat.parse(Common.weight.get(i).date)), x2, endY + 102, redWordPaint);
                        else
                            canvas.drawText(labelFormat.format(storedFormat.parse(Common.weight.get(i).date)), x2, endY + 102, wordPaint);
                    } catch (ParseException ee) {
                        ee.printStackTrace();
                    }
                }
                pointNumber++;
            }
            wordPaint.setTextSize(96);
            wordPaint.setTypeface(Common.fontr);
            // A window ending at the newest entry is titled by its size; any other window by its
            // first and last dates.
            if(rightDataIndex==(dataCount-1) )
                canvas.drawText("Last "+(rightDataIndex-leftDataIndex+1)+" days", (startX + endX) / 2, startY-90, wordPaint);
            else{
                    try {
                        canvas.drawText(labelFormat.format(storedFormat.parse(Common.weight.get(leftDataIndex).date)) + " to " + labelFormat.format(storedFormat.parse(Common.weight.get(rightDataIndex).date)), (startX + endX) / 2, startY-90, wordPaint);
                    }catch(ParseException ee){
                        ee.printStackTrace();
                    }

            }
        }else{
            // a single data point is drawn at the right edge
            canvas.drawCircle(endX, (startY + endY) / 2, 10, fillPaint);
            try {
                canvas.drawText(labelFormat.format(storedFormat.parse(Common.weight.get(Common.weight.size() - 1).date)), endX, endY + 102, redWordPaint);
            } catch (ParseException ee) {
                ee.printStackTrace();
            }
        }
        // A new drawable each time makes the layout show the repainted bitmap.
        if(ll!=null)ll.setBackground(new BitmapDrawable(ll.getResources(), bm));
    }
    static void setHighestValueTV(){
        // Shows the highest weight within the window, not the whole list, with two decimals in the
        // default locale.
        if(highestValueTV!=null)highestValueTV.setText(String.format("%.2f",largest));
    }
    static void setCurrentValueTV(){
        if(Common.weight.size()==0) return;
        // The "current" value is the window's right-edge weight; its title becomes that entry's
        // stored date text when the window does not reach the newest entry.
        if(currentValueTV!=null)currentValueTV.setText(String.format("%.2f",Common.weight.get(rightDataIndex).weight ));
        if(currentTitleTV!=null)currentTitleTV.setText(rightDataIndex==Common.weight.size()-1?Common.mActivity.getString(R.string.WT_CURRENT):Common.weight.get(rightDataIndex).date );
        if(currentDirectionIV!=null){
            // Up arrow only when the right edge is heavier than the left edge; equal weights show
            // the down arrow.
            if((Common.weight.get(rightDataIndex).weight - Common.weight.get(leftDataIndex).weight) >0) currentDirectionIV.setImageResource(R.drawable.colored_up_triangle);
            else currentDirectionIV.setImageResource(R.drawable.colored_down_triangle);
        }
    }
    /**
     * Clears zoom, extremes, axis bounds and window so the redraw takes the unsized path and fits
     * the newest entries again.
     */
    public static void resetGraph() {
        vScale=1;
        hScale=1;
        largest = 0.0f;
        smallest = 9999.0f;
        topData=0;bottomData=0;leftDataIndex = -1;rightDataIndex = -1;
        drawGraph(graphLL);
    }
    /**
     * Scans the inclusive window; strict comparisons keep the first index on ties. It needs valid
     * window indices, so drawGraph sets them before calling it.
     */
    static void findExtremeWeight(){
        largest=0;
        smallest=9999;
        for(int i=leftDataIndex;i<=rightDataIndex;i++){
            if(largest<Common.weight.get(i).weight) {
                largest=Common.weight.get(i).weight;
                largestIndex=i;
            }
            if(smallest>Common.weight.get(i).weight) {
                smallest=Common.weight.get(i).weight;
                smallestIndex=i;
            }
        }
    }
    /**
     * A pinch counts as vertical or horizontal when that span component is over 60% of the total.
     * A diagonal pinch can set both. The redraw here applies them and resets them to 1, since
     * dragging (and its redraws) stops while a second finger is down.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector){
            Common.printToast("CS:PS:CSX:PSX:CSY:PSY="+detector.getCurrentSpan()+":"+detector.getPreviousSpan()+":"+detector.getCurrentSpanX()+":"+detector.getPreviousSpanX()+":"+detector.getCurrentSpanY()+":"+detector.getPreviousSpanY());
            // Example: span X 300, Y 400, total 500 gives a Y share of 0.8, so vScale takes the
            // factor, while the X share of exactly 0.6 leaves hScale at 1.
            if(detector.getCurrentSpanY()/detector.getCurrentSpan()>0.6f ) vScale=detector.getScaleFactor();
            else vScale=1;
            if(detector.getCurrentSpanX()/detector.getCurrentSpan()>0.6f ) hScale=detector.getScaleFactor();
            else hScale=1;
            Common.printToast("SCALE!!!:"+vScale+":"+hScale);
            drawGraph(graphLL);
            // Returning true makes the detector measure the next factor from this event, so each
            // call reports the change since the last one and drawGraph steps once per call that
            // passes 5%.
            return true;
        }
    }
}
