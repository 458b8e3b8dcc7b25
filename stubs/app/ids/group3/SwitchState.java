/* Stand-in for the MultiStateSwitch library (not served in this build): one switch state. */
package app.ids.group3;

public class SwitchState {
    private final String text;

    public SwitchState(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
