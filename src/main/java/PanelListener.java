/**
 * Receives command codes from a ScrollingTextPanel, delivered on the panel's drawing thread.
 */
public interface PanelListener {
     void onPanelEvent(ScrollingTextPanel panel, int action);

}
