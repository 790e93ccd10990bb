/*
 * Receives a WheelView's old and new current index on every change.
 */
package zxm.func.wheel;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
