/*
 * Draws a rotary knob (a square background, a wheel inset by a fifth of the width, an arc of 35
 * lights and a small indicator dot) and turns finger drags around the wheel into an integer value
 * clamped between minValue and maxValue. Touch events pass from onTouchEvent to a gesture
 * detector. Its onDown records the starting angle, and its onScroll and onFling turn each change
 * of angle into a change of value and report it to the listener. Light and indicator positions
 * come from the wheel's bounds, so onDraw sets those bounds first and then reruns all three
 * placements. The on/off state only swaps the wheel image.
 */
package com.galretra.libero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Receives gesture callbacks from its own detector, so the same object both draws the knob and
 * interprets drags on it.
 */
public class RotatryControl extends View implements GestureDetector.OnGestureListener {
    // region Values and variables

    private static final float MIN_REQUIRED_DISTANCE_FROM_CENTER = 0.2f;
    /**
     * Touches farther than this fraction of the wheel width from its center are ignored; 0.5 is
     * the wheel's own circle.
     */
    private static final float MAX_REQUIRED_DISTANCE_FROM_CENTER = 0.5f;

    private static final int NUMBER_OF_LIGHTS = 35;
    /**
     * Lights sit at 0.55 of the wheel width from its center, just outside the wheel's edge at 0.5.
     */
    private static final float RADIUS = 0.55f;
    /**
     * The indicator sits at 0.4 of the wheel width, inside the wheel.
     */
    private static final float NORMALIZED_INDICATOR_RADIUS = 0.4f;
    /**
     * Each end of the scale is this many degrees from the top, so the scale spans 300 degrees and
     * leaves a 60 degree gap at the bottom.
     */
    private static final float MAX_ANGLE = 150.0f;


    /**
     * Called with the new value after each scroll or fling step.
     */
    public RotaryControlValueChangedListener listener;

    public int minValue = 0;
    public int maxValue = 99;
    /**
     * Writing this field directly skips the clamping and redraw done by setCurrentValue.
     */
    public int currentValue = 50;
    public boolean lightOn = true;
    /**
     * onDraw moves this button over the wheel's center on every draw, so it must be assigned
     * before the first draw.
     */
    public Button onOffButton;

    /**
     * Holds NUMBER_OF_LIGHTS drawables once placeLights has run; changeLights replaces the entries
     * but keeps their bounds.
     */
    private ArrayList<Drawable> lights;
    private GestureDetectorCompat detector;

    private Drawable backgroundDrawable;
    private Drawable wheelDrawable;
    private Drawable indicatorDrawable;

    /**
     * Angle of the last touch in degrees, 0 at the top and positive clockwise, clamped to plus or
     * minus MAX_ANGLE; each drag step is measured from it.
     */
    private float angle;

    // endregion

    // region Constructors

    public RotatryControl(Context context) {
        this(context, null, 0);
    }

    public RotatryControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The list and detector are created before setupView because setupView fills the list.
     */
    public RotatryControl(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        lights = new ArrayList<Drawable>();
        detector = new GestureDetectorCompat(context, this);
        setupView(context);
    }

    // endregion

    // region Public

    public void setCurrentValue(int currentValue) {
        if (currentValue > this.maxValue) {
            currentValue = this.maxValue;
        }
        if (currentValue < this.minValue) {
            currentValue = this.minValue;
        }

        // Lights and indicator are not touched here; onDraw recomputes them after the
        // invalidation.
        this.currentValue = currentValue;
        invalidate();
    }

    public void setLightOn(boolean lightOn) {
        this.lightOn = lightOn;

        Context context = this.getContext();
        this.wheelDrawable = (lightOn) ? context.getResources().getDrawable(R.drawable.button_on) : context.getResources().getDrawable(R.drawable.button_off);
        invalidate();
    }

    // endregion

    // region View lifecycle

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Both sides use the width, so the background is a square as wide as the view whatever its
        // height.
        this.backgroundDrawable.setBounds(0, 0, this.getWidth(), this.getWidth());
        this.backgroundDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        // The wheel is inset by 20% of the width on each side, so on a 500 px wide view it spans
        // 100 to 400.
        int offset = (int)(this.getWidth() * 0.2);
        this.wheelDrawable.setBounds(offset, offset, this.getWidth() - offset, this.getWidth() - offset);
        this.wheelDrawable.draw(canvas);
        canvas.restore();

        float x = this.wheelDrawable.getBounds().exactCenterX() - this.onOffButton.getWidth() / 2;
        float y = this.wheelDrawable.getBounds().exactCenterY() - this.onOffButton.getHeight() / 2;
        this.onOffButton.setX(x);
        this.onOffButton.setY(y);

        Context context = this.getContext();
        // Rerun here because the wheel's bounds were just set and may differ from the last
        // placement.
        placeLights(context);
        changeLights(context);
        placeRotationIndicator(context);

        for (Drawable light : this.lights) {
            canvas.save();
            Rect bounds = light.copyBounds();
            // placeLights stores each point as left and top with 14 as right and bottom, so minus
            // the width is left minus 14. The canvas moves there plus the wheel's inset, and the
            // light is drawn at the new origin, 4% of the view width across.
            canvas.translate(-bounds.width() + offset, -bounds.height() + offset);
            light.setBounds(0, 0,(int)(this.getWidth() * 0.04), (int)(this.getWidth() * 0.04));
            light.draw(canvas);
            canvas.restore();
        }

        canvas.save();
        Rect bounds = this.indicatorDrawable.copyBounds();
        canvas.translate(-bounds.width() + offset, -bounds.height() + offset);
        this.indicatorDrawable.setBounds(0, 0, (int)(this.getWidth() * 0.04), (int)(this.getWidth() * 0.04));
        this.indicatorDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Placement reads the wheel's current bounds, which only onDraw sets, so onDraw repeats
        // these steps at the new size.
        super.onSizeChanged(w, h, oldw, oldh);

        Context context = this.getContext();
        placeLights(context);
        changeLights(context);
        placeRotationIndicator(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the wheel's circle are still consumed, so they reach neither the
        // detector nor the parent.
        if (shouldIgnoreTouch(event.getX(), event.getY())) {
            return true;
        }

        // Keeps a scrolling parent from taking over the gesture while the knob is being turned.
        this.getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                this.getParent().requestDisallowInterceptTouchEvent(false);
            default:
                break;
        }

        // Every accepted event reaches the detector, which calls onDown, onScroll and onFling
        // below.
        this.detector.onTouchEvent(event);
        return true;
    }

    private boolean shouldIgnoreTouch(float x, float y) {
        // Squared distances avoid a square root: the limit is half the wheel width squared, so a
        // 300 px wheel accepts points up to 150 px from its center.
        float allowedTouchSquare = this.wheelDrawable.getBounds().width() * MAX_REQUIRED_DISTANCE_FROM_CENTER * MAX_REQUIRED_DISTANCE_FROM_CENTER * this.wheelDrawable.getBounds().width();
        float distanceToCentreSquare = squaredDistanceToCenter(x, y);
        return (distanceToCentreSquare > allowedTouchSquare);
    }

    private float squaredDistanceToCenter(float x, float y) {
        float centerX = this.wheelDrawable.getBounds().exactCenterX();
        float centerY = this.wheelDrawable.getBounds().exactCenterY();
        float xSquare = (x - centerX) * (x - centerX);
        float ySquare = (y - centerY) * (y - centerY);
        return xSquare + ySquare;
    }

    /**
     * The wheel starts with the on image, matching lightOn's initial true; onDraw redoes the
     * placements below once the wheel has bounds.
     */
    private void setupView(Context context) {
        this.backgroundDrawable = context.getResources().getDrawable(R.drawable.background);
        this.wheelDrawable      = context.getResources().getDrawable(R.drawable.button_on);
        this.indicatorDrawable  = context.getResources().getDrawable(R.drawable.rotation_indicator);

        placeLights(context);
        changeLights(context);
        placeRotationIndicator(context);
    }

    private void placeRotationIndicator(Context context) {
        // With 0..99, value 0 gives -150 and then -240, the first light's angle; value 99 gives
        // 150 and then 60, the last light's.
        float computedAngle = angleForValue(this.currentValue);
        computedAngle -= 90.0f; //correct angle to be 0 in the top

        Rect bounds = this.wheelDrawable.getBounds();
        int width = bounds.width();
        int height = bounds.height();

        // Cosine and sine give screen offsets with y growing downward, scaled by 0.4 of the wheel
        // width; -240 degrees lands lower left.
        double normalizedX = Math.cos(Math.toRadians(computedAngle)) * NORMALIZED_INDICATOR_RADIUS * width;
        double normalizedY = Math.sin(Math.toRadians(computedAngle)) * NORMALIZED_INDICATOR_RADIUS * width;


        int indicatorSize = 14;
        // Stores the point as left and top with the size 14 as right and bottom, which onDraw
        // reads back through the bounds' width and height.
        this.indicatorDrawable.setBounds((int)(width / 2 + normalizedX), (int)(height / 2 + normalizedY), indicatorSize, indicatorSize);
    }

    private float angleForValue(int value) {
        // Maps the value to 0..1 across the range, then to -150..150 degrees; with 0..99 a value
        // of 50 gives about 0.505 and about 1.5 degrees.
        float currentPositionNormalized = (float)(value - minValue) / (maxValue - minValue);
        return (currentPositionNormalized - 0.5f) * MAX_ANGLE * 2;
    }

    private void placeLights(Context context) {
        // 34 steps of this size add up to 300 degrees, so the 35 lights run from -240 to 60, the
        // same span the indicator covers.
        float stepAngle = 8.823529f;
        float currentAngle = -240.0f;
        // Empties the list so each call rebuilds exactly NUMBER_OF_LIGHTS entries.
        this.lights.removeAll(this.lights);

        Rect bounds = this.wheelDrawable.getBounds();
        int width = bounds.width();
        int height = bounds.height();

        for (int i = 0; i < NUMBER_OF_LIGHTS; i++) {
            Drawable light = context.getResources().getDrawable(R.drawable.light_on);
            double normalizedX = Math.cos(Math.toRadians(currentAngle)) * RADIUS * width;
            double normalizedY = Math.sin(Math.toRadians(currentAngle)) * RADIUS * width;

            int lightSize = 14;
            light.setBounds((int)(width / 2 + normalizedX), (int)(height / 2 + normalizedY), lightSize, lightSize);
            this.lights.add(light);

            currentAngle += stepAngle;
        }
    }

    private void changeLights(Context context) {
        // With 0..99, each light covers about 2.83, so a value of 50 lights up 17 of them.
        float rangePerLight = (this.maxValue - this.minValue) / (float)NUMBER_OF_LIGHTS;
        // Each further light needs a full rangePerLight more: with 0..99 a value of 3 lights one,
        // a value of 2 lights none.
        int numberOfLightsOn = (int)((this.currentValue - this.minValue) / rangePerLight);

        for (int i = 0; i < NUMBER_OF_LIGHTS; i ++) {
            Drawable light = this.lights.get(i);
            // A fresh drawable replaces each light, so its bounds are copied over; this needs
            // placeLights to have filled the list first.
            Drawable newLight = (i < numberOfLightsOn) ? context.getResources().getDrawable(R.drawable.light_on) : context.getResources().getDrawable(R.drawable.light_off);
            newLight.setBounds(light.getBounds());
            this.lights.set(i, newLight);
        }
    }

    // endregion

    // region Touch management

    private void updateOnTouch(MotionEvent event) {
    }

    // endregion

    // region GestureDetector.Listener

    @Override
    public boolean onDown(MotionEvent e) {
        // Each drag is measured from where the finger goes down.
        this.angle = angleBetweenCenterAndPoint(new Point((int)e.getX(), (int)e.getY()));
        // onTouchEvent ignores the detector's result and returns true itself.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Point p2 = new Point((int)e2.getX(), (int)e2.getY());
        float currentAngle = angleBetweenCenterAndPoint(p2);
        float delta = currentAngle - this.angle;
        // A jump of more than half a turn is the finger crossing the gap at the bottom, from one
        // end of the scale to the other, which moves nothing.
        if (Math.abs(delta) > 180.0f) delta = 0;
        this.angle = currentAngle;
        // With 0..99 the value moves two units per degree: a 10 degree clockwise turn from 50
        // gives 50 + 99 * 10 / 99 * 2 = 70, then setCurrentValue clamps it.
        this.setCurrentValue((int)(this.currentValue + (this.maxValue - this.minValue) * delta / this.maxValue * 2.0));
        this.listener.valueChanged(this.currentValue);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Point p2 = new Point((int)e2.getX(), (int)e2.getY());
        float currentAngle = angleBetweenCenterAndPoint(p2);
        float delta = currentAngle - this.angle;
        // Same step as onScroll, applied to the point where the fling ends.
        if (Math.abs(delta) > 180.0f) delta = 0;
        this.angle = currentAngle;
        this.setCurrentValue((int)(this.currentValue + (this.maxValue - this.minValue) * delta / this.maxValue * 2.0));
        this.listener.valueChanged(this.currentValue);
        return true;
    }

    // endregion

    // region Buttons

    public void onOffButtonTapped() {
        this.lightOn = !this.lightOn;

        Context context = this.getContext();
        // Same drawable swap as setLightOn, toggling the current state.
        this.wheelDrawable = (this.lightOn) ? context.getResources().getDrawable(R.drawable.button_on) : context.getResources().getDrawable(R.drawable.button_off);
        invalidate();
    }

    public void increaseValue() {
        // With maxValue 99 the step is 99 / 35 + 1 = 3 in integer arithmetic, about one light's
        // range; minValue is not part of the step.
        int stepSize = this.maxValue / NUMBER_OF_LIGHTS + 1;
        this.currentValue += stepSize;

        if (this.currentValue > this.maxValue) {
            this.currentValue = this.maxValue;
        }

        // Unlike setCurrentValue this refreshes the lights at once, though onDraw recomputes them
        // again.
        changeLights(this.getContext());
        invalidate();
    }

    public void decreaseValue() {
        int stepSize = this.maxValue / NUMBER_OF_LIGHTS + 1;
        this.currentValue -= stepSize;

        if (this.currentValue < this.minValue) {
            this.currentValue = this.minValue;
        }

        changeLights(this.getContext());
        invalidate();
    }

    // endregion

    // region Helpers

    private float clampAngle(float angle) {
        // Limits touch angles to the ends of the scale, so any point in the bottom gap counts as
        // the nearer end.
        if (angle < -MAX_ANGLE) {
            angle = -MAX_ANGLE;
        } else if (angle > MAX_ANGLE) {
            angle = MAX_ANGLE;
        }

        return angle;
    }

    private float angleBetweenCenterAndPoint(Point p2) {
        Point p1 = new Point(this.wheelDrawable.getBounds().centerX(), this.wheelDrawable.getBounds().centerY());
        // atan2 of the x offset and the upward y offset puts 0 at the top and grows clockwise:
        // right of center gives 90, left gives -90, straight below gives 180 before clamping.
        double rad = Math.atan2(p2.x - p1.x, p1.y - p2.y);
        float angle = (float) (rad * 180 / Math.PI);

        return clampAngle(angle);
    }

    // endregion
}
