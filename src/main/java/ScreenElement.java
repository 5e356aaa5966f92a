/**
 * Base class for on-screen widgets: the screen area they draw in (x, y, width, height), their own
 * box (alignX, alignY, boxWidth, boxHeight) and an optional listener.
 */
public abstract class ScreenElement {

    public int alignX;
    public int alignY;
    public int boxWidth;
    public int boxHeight;
    boolean visible;
    public int x;
    public int y;
    public int width;
    public int height;
    WidgetListener listener;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Passes the event to the listener, if one is set; otherwise the event is dropped.
     */
    public final void notifyListener(String event, Object data) {
        if (this.listener != null) {
            this.listener.onEvent(this, event, data);
        }

    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
