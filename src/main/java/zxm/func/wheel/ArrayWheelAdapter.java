package zxm.func.wheel;

import android.content.Context;

/** The items of a WheelView, shown through toString(). */
public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    int getItemsCount() {
        return items.length;
    }

    CharSequence getItemText(int index) {
        return String.valueOf(items[index]);
    }
}
