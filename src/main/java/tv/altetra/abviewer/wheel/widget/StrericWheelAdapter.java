/*
 * Serves a fixed string array to a wheel: the item count, the item at an index, and the length of
 * the longest string, which the wheel uses to size its width.
 */
package tv.altetra.abviewer.wheel.widget;

/**
 * Wheel adapter over a fixed array of strings.
 */
public class StrericWheelAdapter implements WheelAdapter {

    private String[] strContents;

    public StrericWheelAdapter(String[] strContents) {
        this.strContents = strContents;
    }

    @Override
    public int getItemsCount() {
        return strContents.length;
    }

    @Override
    public String getItem(int index) {
        // An out-of-range index gives null instead of throwing, and WheelView.onDraw skips null
        // items.
        if (index < 0 || index >= strContents.length) {
            return null;
        }
        return strContents[index];
    }

    @Override
    public int getMaximumLength() {
        int max = 0;
        for (String s : strContents) {
            // Null entries are skipped, so an empty or all-null array gives 0.
            if (s != null && s.length() > max) {
                max = s.length();
            }
        }
        return max;
    }
}
