/* Stand-in for the MultiStateSwitch library (not served in this build): a horizontal row of selectable text states. */
package com.davidmiguel.multistateswitch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ids.group3.SwitchConfig;
import app.ids.group3.SwitchState;

public class MultiStateSwitch extends LinearLayout {
    private final List<SwitchState> states = new ArrayList<>();
    private final List<SwitchConfig> configs = new ArrayList<>();
    private final List<TextView> views = new ArrayList<>();
    private final List<StateListener> listeners = new ArrayList<>();
    private int selectedStateIndex = -1;

    public MultiStateSwitch(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public MultiStateSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addStatesFromStrings(List<String> texts, List<SwitchConfig> switchConfigs) {
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i);
            SwitchConfig config = switchConfigs != null && i < switchConfigs.size()
                    ? switchConfigs.get(i) : new SwitchConfig.Builder().build();
            int index = states.size();
            TextView view = new TextView(getContext());
            view.setText(text);
            view.setGravity(Gravity.CENTER);
            view.setClickable(true);
            view.setOnClickListener(v -> selectState(index));
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setTextColor(config.getUnselectedTextColor());
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            states.add(new SwitchState(text));
            configs.add(config);
            views.add(view);
        }
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void selectState(int index) {
        selectState(index, true);
    }

    public void selectState(int index, boolean notifyStateListeners) {
        if (index < 0 || index >= states.size()) {
            return;
        }
        selectedStateIndex = index;
        for (int i = 0; i < views.size(); i++) {
            SwitchConfig config = configs.get(i);
            TextView view = views.get(i);
            if (i == index) {
                view.setBackgroundColor(config.getSelectedBackgroundColor());
                view.setTextColor(config.getSelectedTextColor());
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setTextColor(config.getUnselectedTextColor());
            }
        }
        if (notifyStateListeners) {
            for (StateListener listener : new ArrayList<>(listeners)) {
                listener.onStateSelected(index, states.get(index));
            }
        }
    }

    public int getSelectedStateIndex() {
        return selectedStateIndex;
    }

    public interface StateListener {
        void onStateSelected(int stateIndex, SwitchState state);
    }
}
