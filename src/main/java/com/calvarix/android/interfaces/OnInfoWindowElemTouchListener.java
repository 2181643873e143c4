package com.calvarix.android.interfaces;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button drawn inside a map info window. The map shows the window as a
 * picture, so the button gets the raw touches; a press released over the button counts as a
 * click on the marker whose window is open.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View view;
    private Marker marker;
    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = 0 <= event.getX() && event.getX() <= view.getWidth()
                && 0 <= event.getY() && event.getY() <= view.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = inside;
                view.setPressed(pressed);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed && !inside) {
                    pressed = false;
                    view.setPressed(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed && inside && marker != null) {
                    view.setPressed(false);
                    pressed = false;
                    onClickConfirmed(view, marker);
                    return true;
                }
                pressed = false;
                view.setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                view.setPressed(false);
                break;
        }
        return pressed;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
