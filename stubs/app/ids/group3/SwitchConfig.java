/* Stand-in for the MultiStateSwitch library (not served in this build): colours for one switch state. */
package app.ids.group3;

import android.graphics.Color;

public class SwitchConfig {
    private final int unselectedTextColor;
    private final int selectedTextColor;
    private final int selectedBackgroundColor;

    private SwitchConfig(int unselectedTextColor, int selectedTextColor, int selectedBackgroundColor) {
        this.unselectedTextColor = unselectedTextColor;
        this.selectedTextColor = selectedTextColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
    }

    public int getUnselectedTextColor() {
        return unselectedTextColor;
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    public int getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    public static class Builder {
        private int unselectedTextColor = Color.DKGRAY;
        private int selectedTextColor = Color.WHITE;
        private int selectedBackgroundColor = Color.BLUE;

        public Builder unselectedTextColor(int color) {
            this.unselectedTextColor = color;
            return this;
        }

        public Builder selectedTextColor(int color) {
            this.selectedTextColor = color;
            return this;
        }

        public Builder selectedBackgroundColor(int color) {
            this.selectedBackgroundColor = color;
            return this;
        }

        public SwitchConfig build() {
            return new SwitchConfig(unselectedTextColor, selectedTextColor, selectedBackgroundColor);
        }
    }
}
